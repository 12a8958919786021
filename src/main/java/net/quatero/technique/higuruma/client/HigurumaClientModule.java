package net.quatero.technique.higuruma.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.combat.client.FightModeClient;
import net.quatero.technique.higuruma.HigurumaModule;
import net.quatero.technique.higuruma.HigurumaNet;
import net.quatero.technique.higuruma.SentencingTechnique;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;

/**
 * Every Higuruma wire handler, entity bind, effect, HUD row, and renderer-side hook lives here
 * on the client edge.
 */
@Environment(EnvType.CLIENT)
public final class HigurumaClientModule implements TechniqueClientModule {

    /** entity id → gavel state, pushed by the server. */
    static final Map<Integer, Integer> LOOKS = new HashMap<>();

    /** ticks since the local player stopped standing inside their court domain. */
    static int awayTicks;

    /** Current gavel state of an entity, 0 when none is known. */
    public static int probeLook(int victim) {
        // A missing id reads as 0, the same value the LOOK handler uses to remove an entry.
        return LOOKS.getOrDefault(victim, 0);
    }

    @Override
    public void initClient() {
        // wire the core hooks before any packet can arrive.
        SentencingTechnique.CLIENT_LOOK = HigurumaClientModule::probeLook;
        // Fight-mode input is locked whenever TrialGuard reports blocking.
        FightModeClient.INPUT_LOCK = TrialGuard::blocking;
        ClientPlayNetworking.registerGlobalReceiver(HigurumaNet.COURT, (client, handler, buf, sender) -> {
            // The buffer is decoded on the receiving thread; only the decoded state goes into
            // client.execute, where game state is changed.
            CourtState state = CourtState.read(buf);
            client.execute(() -> CourtState.apply(state));
        });
        ClientPlayNetworking.registerGlobalReceiver(HigurumaNet.FX, (client, handler, buf, sender) -> {
            // Read order must mirror the sender: byte type, three doubles, byte phase, three
            // doubles.
            int type = buf.readByte();
            class_243 at = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            int phase = buf.readByte();
            class_243 dir = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            client.execute(() -> HgFx.spawn(type, at, phase, dir));
        });
        ClientPlayNetworking.registerGlobalReceiver(HigurumaNet.STATE, (client, handler, buf, sender) -> {
            // Read order must mirror the sender: sword, paused, conf, tool, then gavel as a byte.
            int sword = buf.method_10816();
            boolean paused = buf.readBoolean();
            int conf = buf.method_10816();
            int tool = buf.method_10816();
            int gavel = buf.readByte();
            client.execute(() -> HigurumaHud.read(sword, paused, conf, tool, gavel));
        });
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                HigurumaModule.GAVEL, GavelEntityRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                HigurumaModule.HIGURUMA, HigurumaEntityRenderer::new);
        ClientPlayNetworking.registerGlobalReceiver(HigurumaNet.LOOK, (client, handler, buf, sender) -> {
            int id = buf.method_10816();
            // A look of 0 means no gavel state; it removes the entry instead of storing it.
            int look = buf.readByte();
            client.execute(() -> {
                Integer prev = LOOKS.get(id);
                if (look == 0) LOOKS.remove(id);
                else LOOKS.put(id, look);
                // GavelRender gets the previous state as well as the new one, with 0 when none was
                // stored.
                GavelRender.changed(id, prev == null ? 0 : prev, look);
            });
        });
    }

    /** C2S answer, called by the courtroom screen. */
    public static void sendChoice(int domainId, int phase, int idx) {
        class_2540 buf = PacketByteBufs.create();
        // phase and idx go out as single bytes, so only their low 8 bits reach the server.
        buf.method_10804(domainId);
        buf.writeByte(phase);
        buf.writeByte(idx);
        ClientPlayNetworking.send(HigurumaNet.CHOICE, buf);
    }

    /** The courtroom owns the input boundary while standing inside the local Court domain. */
    static boolean inCourt() {
        return ClientState.domain instanceof CourtDomain;
    }

    @Override
    @Nullable
    public ClientDomain openDomain(class_2960 technique, int domainId, UUID owner, class_243 center,
                                   float radius, class_2540 extra) {
        // only the sentencing technique opens a court domain on the client.
        return SentencingTechnique.ID.equals(technique)
                ? new CourtDomain(domainId, owner, center, radius) : null;
    }

    @Override
    public void tick(class_310 client) {
        // the local court view is dropped once the player has been out of the court for over 20 ticks;
        // the trial screen goes with it.
        TrialGuard.blocking(); // runs every tick.
        CourtState state = CourtState.CURRENT;
        if (state == null) return;
        if (!inCourt()) {
            // Counts only while a court state exists and the player is outside the court; the view
            // drops on the 21st such tick.
            if (++awayTicks > 20) {
                CourtState.CURRENT = null; // only the local view is released
                if (client.field_1755 instanceof TrialScreen) client.method_1507(null);
            }
            return;
        }
        // Back inside the court, the grace count starts over.
        awayTicks = 0;
        // The trial screen opens only when no other screen is showing.
        if (client.field_1755 == null) state.maybeOpen();
    }

    @Override
    public void renderWorldBack(WorldRenderContext ctx) {
        if (ClientState.domain instanceof CourtDomain court) {
            // Falls back to the client's own buffer source when the render context supplies none.
            class_4597 vcp = ctx.consumers() != null
                    ? ctx.consumers() : class_310.method_1551()
                    .method_22940().method_23000();
            CourtView.render(ctx.matrixStack(), vcp, ctx.camera().method_19326(),
                    court.stage, ctx.tickDelta());
            return;
        }
    }

    @Override
    public void hud(class_332 ctx, float td) {
        TrialHud.render(ctx, td);
        HigurumaHud.render(ctx, td);
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        class_4597 vcp = ctx.consumers() != null
                ? ctx.consumers() : class_310.method_1551()
                .method_22940().method_23000();
        HgFx.render(ctx.matrixStack(), vcp, ctx.camera().method_19326());
        // the execution sword into the world pass.
        ExecSword.flushWorld();
    }

    @Override
    public void worldChanged(class_310 client) {
        HgFx.clear(); // particles are world-space; a new world drops them
    }

    /** returns true when this module handled the arm pose. */
    @Override
    public boolean pose(class_572<?> model, class_1309 e, double now) {
        Integer look = LOOKS.get(e.method_5628());
        float[] gm = GavelRender.move(e.method_5628(), look == null ? 0 : look);
        // An active gavel move sets both arms completely and takes priority over the sword hold.
        if (gm != null) {
            // gavel move: both arms follow the move's pitch.
            model.field_3401.field_3654 = gm[1];
            model.field_27433.field_3654 = gm[1];
            model.field_3401.field_3675 = -0.28f;
            model.field_27433.field_3675 = 0.42f;
            model.field_3401.field_3674 = 0f;
            model.field_27433.field_3674 = 0f;
            return true;
        }
        add:
        {
            float t = look == null ? 0f : GavelRender.swordHold(e.method_5628(), look);
            // t is a blend weight; the hold is skipped when t is not positive or model.field_3447
            // is above zero.
            if (t <= 0f || model.field_3447 > 0f) break add;
            // sword hold: ease the right arm from the walk-cycle pose toward the hold pose.
            model.field_3401.field_3654 += (-1.4f - model.field_3401.field_3654) * t;
            model.field_3401.field_3675 += (-0.38f - model.field_3401.field_3675) * t;
            // Roll fades to 0 as t reaches 1.
            model.field_3401.field_3674 *= 1f - t;
            return true;
        }
        return false;
    }

    /** During a Court the whole HUD makes room for the trial. */
    @Override
    public boolean hideVanillaHud() {
        // The same court check also hides this module's own Higuruma panel.
        return inCourt();
    }

    @Override
    public void afterLivingModel(class_1309 e,
                                 class_922<?, ?> r,
                                 class_4587 ms,
                                 class_4597 vcp, int light, float td) {
        Integer look = LOOKS.get(e.method_5628());
        // Gavel overlays are drawn only for humanoid models.
        if (look != null && r.method_4038() instanceof class_572<?> model)
            GavelRender.thirdPerson(e.method_5628(), look, model, ms, vcp, light);
    }

    @Override
    public void afterFirstPersonArm(class_742 p,
                                    class_630 arm, boolean rightArm,
                                    class_4587 ms,
                                    class_4597 vcp, int light) {
        Integer look = LOOKS.get(p.method_5628());
        // The first-person gavel attaches only to the right arm.
        if (look != null && rightArm) GavelRender.firstPerson(p.method_5628(), look, arm, ms, vcp, light);
    }
}
