package net.quatero.combat.client;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.QuateroClient;
import net.quatero.combat.FightMode;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3966;
import net.minecraft.class_746;

/**
 * Client side of fight mode: mirrors the server's state, asks the server to
 * toggle it, and while it is on banks hotbar presses per slot (see
 * {@link #drainHotbar} and {@link #take}) instead of letting them switch slots.
 */
@Environment(EnvType.CLIENT)
public final class FightModeClient {

    public static class_304 TOGGLE;

    private FightModeClient() {}

    /**
     * Server-confirmed state. Only apply() and disconnect set it.
     */
    static boolean on = false;
    /** World time of the last real state change — anchor point of the HUD transition. */
    public static double changedAt = -1000;

    /** Pending hotbar presses per slot, banked while fight mode is on. */
    private static final int[] PRESSES = new int[9];
    /** The server has not answered yet? Show what the player PUSHED, not what's true. */
    private static Boolean pending;
    /**
     * Only matters while pending is set. 40 ticks after a request, effective() falls back to on,
     * even if STATE never came.
     */
    private static double pendingUntil;

    public static void init() {
        // This is a supplier, so FightMode reads the player at call time, not the one present at
        // init.
        net.quatero.combat.FightMode.clientPlayerRef = () -> class_310.method_1551().field_1724;
        net.quatero.combat.FightMode.clientRequired = Quatero.CONFIG.combatRequiresFightMode;
        // Hotbar presses are banked at the start of the tick, before vanilla input handling uses them.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(FightModeClient::drainHotbar);

        // STATE carries {on, required}; an older packet without the second flag
        // keeps the current requirement.
        ClientPlayNetworking.registerGlobalReceiver(net.quatero.combat.FightMode.STATE,
                (c, h, b, s) -> {
                    boolean v = b.readBoolean();
                    // Both flags are read here, before execute(), so the buffer is never touched
                    // from the queued task.
                    boolean req = b.isReadable() ? b.readBoolean() : net.quatero.combat.FightMode.clientRequired;
                    // apply() runs through the client's execute(), not inside the packet callback.
                    c.execute(() -> apply(v, req));
                });

        // OUR held fight item changed.
        ClientPlayNetworking.registerGlobalReceiver(net.quatero.combat.FightMode.TOOL,
                (c, h, b, s) -> {
                    var tool = b.method_10819();
                    c.execute(() -> net.quatero.combat.FightMode.clientTool = tool);
                });

        // the state is not something you carry across worlds
        ClientPlayConnectionEvents.DISCONNECT
                .register((h, cl) -> {
                    on = false;
                    net.quatero.combat.FightMode.clientTool = class_1799.field_8037;
                    pending = null;
                    net.quatero.combat.FightMode.clientSelf = false;
                    net.quatero.combat.FightMode.clientRequired = Quatero.CONFIG.combatRequiresFightMode;
                    Arrays.fill(PRESSES, 0);
                });
    }

    private static void apply(boolean v, boolean required) {
        var cl = class_310.method_1551();
        boolean wasOn = on;
        on = v;
        net.quatero.combat.FightMode.clientSelf = v;
        net.quatero.combat.FightMode.clientRequired = required;
        // Only a matching answer clears pending. A contrary one leaves the pushed state showing
        // until pendingUntil.
        if (pending != null && pending == v) pending = null;   // the toggle landed
        // The fields above are refreshed on every STATE, so a repeated one changes nothing else.
        // Everything below runs only on a real change.
        if (wasOn == v) return;   // same state: nothing changes

        changedAt = ClientState.now();
        // a fresh start for banked presses, in either direction
        Arrays.fill(PRESSES, 0);
        // entering fight mode: stop using the held item, and stop breaking if configured
        if (v && cl.field_1761 != null && cl.field_1724 != null) {
            if (cl.field_1724.method_6115()) cl.field_1761.method_2897(cl.field_1724);
            if (Quatero.CONFIG.fightModeNoBreak) cl.field_1761.method_2925();
        }
        if (!v) net.quatero.combat.FightMode.clientTool = class_1799.field_8037;
        // Drop held fight inputs on fight-mode OFF only when combat requires fight mode.
        if (!v && required) {
            QuateroClient.dropHolds();
            CombatClient.disarm();
        }
        // a light click cue, higher when switching on
        if (cl.field_1724 != null)
            cl.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.35f, v ? 1.4f : 0.9f);
    }

    /** Ask the server to switch the mode to {@code want}; its STATE answer
     *  drives the switch. The HUD shows the push until STATE lands. */
    public static void request(boolean want) {
        // pending is set before sending, so the HUD flips at once. effective() shows want for the
        // next 40 ticks.
        pending = want;
        pendingUntil = ClientState.now() + 40;
        var buf = PacketByteBufs.create();
        buf.writeBoolean(want);
        ClientPlayNetworking.send(net.quatero.combat.FightMode.REQUEST, buf);
    }

    /** The state to SHOW and lock on: what the player pushed, while the server
     *  catches up. */
    private static boolean effective() {
        // Unboxes pending; the null check comes first.
        return (pending != null && ClientState.now() < pendingUntil)
                ? pending : on;
    }

    /** Whether combat input is allowed: always, unless fight mode is required and off. */
    public static boolean allows() {
        // When fight mode isn't required, there is no player or spectator check here. enabled()
        // covers those for swings.
        if (!net.quatero.combat.FightMode.clientRequired) return true;
        var me = class_310.method_1551().field_1724;
        return me != null && !me.method_7325() && effective();
    }

    /** "Fight mode required" prompt (rate-limited). */
    private static double hintAt = -1000;
    public static int hints = 0;   // shown-count
    /** The rendered prompt, exactly as the player sees it. */
    public static String lastHint = "";
    public static final int HINT_TICKS = 30;   // min gap between prompts

    /** Tell the player fight mode is required — once per gap, not per press. */
    public static void hint() {
        var cl = class_310.method_1551();
        double now = ClientState.now();
        // Skips within HINT_TICKS of the last prompt. now >= hintAt lets a clock that has gone
        // backwards show at once. Example: with hintAt at 100, now 120 skips, now 130 shows, and
        // now 50 shows.
        if (cl.field_1705 == null || (now - hintAt < HINT_TICKS && now >= hintAt)) return;
        hintAt = now; hints++;
        var msg = class_2561.method_43471("message.quatero.fight_required");
        lastHint = msg.getString();
        cl.field_1705.method_1758(msg, false);
    }

    /**
     * Mission interaction scope: the crosshair entity is one the mission uses,
     * or the main hand holds a mission item.
     */
    public static boolean missionTarget() {
        var cl = class_310.method_1551();
        if (cl.field_1724 == null) return false;
        if (cl.field_1765 instanceof class_3966 e && net.quatero.combat.FightMode.missionUse(e.method_17782()))
            return true;
        return net.quatero.combat.FightMode.missionItem(cl.field_1724.method_6047());
    }

    /** Fight mode is on for a player that can act (not spectating). */
    public static boolean active() {
        class_746 me = class_310.method_1551().field_1724;
        // Uses on, not effective(): active() follows the server, while allows() follows the
        // player's push.
        return on && me != null && !me.method_7325();
    }

    /** Fight mode is on and configured to keep block breaking off. */
    public static boolean noBreak() { return active() && Quatero.CONFIG.fightModeNoBreak; }

    /** Per-tick upkeep: the toggle key, and a clean press baseline outside fight mode. */
    public static void tick(class_310 mc) {
        // The toggle key below flips the pushed state, so two quick presses return to the start
        // even before STATE arrives.
        if (mc.field_1724 == null) return;
        while (TOGGLE.method_1436()) request(!effective());
        // left stale, old presses could count once fight mode is back on
        if (!active()) Arrays.fill(PRESSES, 0);

    }

    /** In fight mode: consume hotbar presses and bank them per slot for
     *  {@link #take}. A slot whose key is shared with a fight key is consumed
     *  but not banked. */
    public static void drainHotbar(class_310 mc) {
        if (!active() || mc.field_1690 == null) return;
        for (int i = 0; i < 9; i++) {
            // Computed once per slot, before draining.
            boolean shadowed = KeyShare.shadowed(mc.field_1690.field_1852[i]);
            // Shadowed presses are still drained, so the slot key neither switches slots nor
            // banks.
            while (mc.field_1690.field_1852[i].method_1436())
                if (!shadowed) PRESSES[i]++;
        }
        // this key's presses are swallowed in fight mode too
        while (mc.field_1690.field_1831.method_1436()) {}
    }

    /** Extra input gate, supplied from outside. */
    public static BooleanSupplier INPUT_LOCK = () -> false;

    public static boolean inputLocked() { return INPUT_LOCK.getAsBoolean(); }

    /** Presses banked for {@code slot} since last read. One-shot: reading
     *  resets it. Returns 0 while input-locked (the presses are still dropped). */
    public static int take(int slot) {
        // slot must be 0–8; any other value throws.
        int n = PRESSES[slot];
        PRESSES[slot] = 0;
        // The bank is cleared before the lock check, so presses made while locked are lost, not
        // kept for later.
        if (inputLocked()) return 0;
        return n;
    }

    /** Is {@code slot} held this frame (hold-it techniques)? Gated, like take. */
    public static boolean down(class_310 mc, int slot) {
        return active() && mc.field_1690.field_1852[slot].method_1434()
                && !KeyShare.shadowed(mc.field_1690.field_1852[slot])
                && !inputLocked();
    }
}
