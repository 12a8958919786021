package net.quatero.survival.mission;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.boss.Dagon;
import net.quatero.survival.boss.Jogo;
import net.quatero.technique.dagon.TideDamage;
import net.quatero.technique.jogo.MagmaBlock;
import net.quatero.technique.jogo.MeteorEntity;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

/** Action lock during arena cinematics. While a director holds a plot, players inside it can't use
 *  items, blocks or entities, techniques report their users as paused (except actors casting for the
 *  cine), and non-player entities are frozen.
 *
 *  Directors are looked up by plot slot ({@link Plot#slotAt}), one cine per slot. */
public final class ArenaPause {
    private ArenaPause() {}

    /** Slot index → playing cine. */
    static final Map<Integer, BossCine> SLOTS = new HashMap<>();

    public static void init() {
        // Actors casting for the cine stay unpaused even inside the plot, so their scripted
        // techniques still fire.
        Techniques.PAUSED = e -> { BossCine c = director(e); return c != null && !c.actorCasting(e); };
        // The body hold applies only to players; other entities are frozen through skipTick
        // instead.
        Techniques.bodyHold(e -> e instanceof class_1657 && paused(e));
        BossCurse.GATE = BossCine.GATE;
        // Input callbacks: a paused player's items, block and entity interactions do nothing.
        UseItemCallback.EVENT.register((p, w, h) ->
            !w.field_9236 && paused(p) ? class_1271.method_22431(p.method_5998(h)) : class_1271.method_22430(class_1799.field_8037));
        // These checks only act on the server world; client worlds always pass, so the server
        // alone decides.
        UseBlockCallback.EVENT.register((p, w, h, hit) -> !w.field_9236 && paused(p) ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((p, w, h, e, hit) -> !w.field_9236 && paused(p) ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((p, w, h, e, hit) -> !w.field_9236 && paused(p) ? class_1269.field_5814 : class_1269.field_5811);
        AttackBlockCallback.EVENT.register((p, w, h, pos, dir) -> !w.field_9236 && paused(p) ? class_1269.field_5814 : class_1269.field_5811);
        // Lava-hold: magma positions held by any cine stay put
        MagmaBlock.HOLD = (mw, pos) -> {
            // Quick exit when no cine holds lava, and client worlds never hold.
            if (mw.field_9236 || BossCine.BY_MISSION.isEmpty()) return false;
            // heldLava stores positions in this packed long form, so the lookup must use the same
            // key.
            long k = pos.method_10063();
            for (BossCine c : BossCine.BY_MISSION.values()) if (c.heldLava.contains(k)) return true;
            return false;
        };
        // Meteor impacts inside a plot are forwarded to that plot's fire arena
        MeteorEntity.ON_IMPACT = (mw, center, radius, owner) -> {
            // Impacts outside the plots world never reach an arena.
            if (mw.method_27983() != Plots.WORLD) return;
            // Every cine whose plot contains the impact center gets it; cines without a fire arena
            // are skipped.
            for (BossCine c : BossCine.BY_MISSION.values()) if (c.fire != null && c.m.plot.contains(center)) c.fire.onMeteor(mw, center, radius);
        };
        Jogo.HYDRANT = FireArena::pickHydrant;
        Dagon.PUMP = TideArena::pickPump;
        TideDamage.POWER = TideArena::power;
        EstateArena.init();
    }

    /** The playing cine of `e`'s plot, if `e` is inside that plot. */
    static BossCine director(class_1297 e) {
        // No director on client worlds, outside the plots world, or while MissionTasks reports
        // "cinefreeze" broken; the last turns the whole lock off.
        if (SLOTS.isEmpty() || e.method_37908().field_9236
            || e.method_37908().method_27983() != Plots.WORLD || MissionTasks.broken("cinefreeze")) return null;
        // The slot comes from the x coordinate alone, so the full-position contains check is still
        // needed to exclude entities outside the plot's bounds.
        BossCine c = SLOTS.get(Plot.slotAt(e.method_23317()));
        return c != null && c.m.plot.contains(e.method_19538()) ? c : null;
    }

    public static boolean paused(class_1297 at) { return director(at) != null; }

    /** Freeze gate for entity ticking. Players are never frozen, and neither are dead entities. */
    public static boolean skipTick(class_1297 e) {
        // Cheap exit before any world lookup when no cine is playing.
        if (SLOTS.isEmpty() || e instanceof class_1657) return false;
        // Dead living entities keep ticking rather than being held mid-death.
        if (e instanceof class_1309 l && l.method_29504()) return false;
        return director(e) != null;
    }

    public static int pausedPlots() { return SLOTS.size(); }
    public static boolean pausedSlot(int slot) { return SLOTS.containsKey(slot); }
}
