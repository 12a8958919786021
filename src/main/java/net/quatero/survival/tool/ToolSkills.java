package net.quatero.survival.tool;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.FightMode;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Tool skills: instant uses, charged releases and scheduled spins.
 */
public final class ToolSkills {

    private ToolSkills() {
    }

    /** Skill uses that went through, and ones that were refused. */
    public static int used = 0;
    public static int refused = 0;

    /** Ticks held per charge level. */
    public static final int STEP = 8;

    /**
     * Fires the held tool's skill. A charged skill fires at level 1.
     */
    public static boolean use(class_3222 sp, class_1799 st) {
        ToolDef d = ToolStack.def(st);
        if (!gate(sp, st, d)) return false;
        ToolEffect fx = Tools.effect(d);
        // A charged skill used this way fires at level 1, with its cooldown scaled to that level.
        if (fx.chargeMax() > 0) return fire(sp, st, d, fx, 1) > 0;
        // A refused skill sets no cooldown and causes no wear.
        if (ToolBreak.on("effect") || !fx.skill(sp, st)) { refused++; return false; }
        sp.method_7357().method_7906(st.method_7909(), d.skillCd());
        // Both channels wear the tool the same way.
        ToolHooks.wear(st, sp, 1);
        used++;
        return true;
    }

    /** The entry gate both channels share; counts its refusals. */
    static boolean gate(class_3222 sp, class_1799 st, @Nullable ToolDef d) {
        if (d == null || !d.hasSkill() || sp.method_7325()) return false;
        // An unrolled stack is rolled before the worn and cooldown checks, so those see its final
        // state.
        if (!ToolStack.rolled(st))
            ToolStack.roll(st, d, sp.method_6051(), "give", 0f);
        // Tell the player why nothing happened.
        if (ToolStack.worn(st)) {
            sp.method_7353(class_2561.method_43469(
                    "msg.quatero.tool.worn_skill", st.method_7964()), true);
            refused++;
            return false;
        }
        // A press during the item cooldown counts as refused, not as a use.
        if (sp.method_7357().method_7904(st.method_7909())) { refused++; return false; }
        return true;
    }

    // --- charged skills ---------------------------------------------

    /** The charging tool's uid and the tick the charge began. One per player. */
    private record Charge(long uid, long start) {}

    private static final Map<UUID, Charge> CHARGES = new HashMap<>();

    /** Charges begun. */
    public static int charges = 0;
    /** Levels fired by the last release, and by all of them. */
    public static int lastCharged = 0;
    public static int chargedTotal = 0;
    /** The cooldown the last release left. */
    public static int lastCd = 0;

    /** Held ticks -> level. One level per STEP ticks, from 1 up to max. */
    public static int level(long held, int max) {
        // With STEP 8, holding 0–7 ticks gives 1 and 8–15 gives 2; max 3 caps from 16 on. The
        // result is never below 1, even if max is.
        return (int) Math.max(1L, Math.min((long) max,
                1L + held / STEP));
    }

    public static boolean charging(class_3222 sp) {
        return CHARGES.containsKey(sp.method_5667());
    }

    /**
     * The input. A charged skill starts charging (or refuses before
     * the hold could begin); anything else fires at once.
     */
    public static boolean press(class_3222 sp, class_1799 st) {
        ToolDef d = ToolStack.def(st);
        ToolEffect fx = Tools.effect(d);
        // Stacks without a def, and skills without charge, go through use, which runs gate itself.
        if (d == null || fx.chargeMax() <= 0) return use(sp, st);
        if (!gate(sp, st, d)) return false;
        if (ToolBreak.on("effect")
                || fx.chargeAvail(sp, st, true) <= 0) { refused++; return false; }
        // Replaces any earlier charge of this player. The start is 0 if there is no server.
        CHARGES.put(sp.method_5667(), new Charge(ToolStack.uid(st),
                sp.method_5682() == null ? 0L : sp.method_5682().method_3780()));
        charges++;
        return true;
    }

    /**
     * The release with the client's shown level. The server's own
     * clock caps it: a client can shorten a charge, but never claim
     * more than it held.
     */
    public static int release(class_3222 sp, int shown) {
        // Removed first, so a release always ends the charge, even when it fires nothing.
        Charge ch = CHARGES.remove(sp.method_5667());
        if (ch == null) return 0;
        class_1799 st = FightMode.realStack(sp, class_1268.field_5808);
        ToolDef d = ToolStack.def(st);
        // A tool switched during the hold fires nothing.
        if (d == null || ToolStack.uid(st) != ch.uid()) return 0;
        ToolEffect fx = Tools.effect(d);
        int max = fx.chargeMax();
        if (max <= 0) return 0;
        long elapsed = (sp.method_5682() == null ? 0L : sp.method_5682().method_3780()) - ch.start();
        // Three ticks of slack on the server's count.
        int lvl = shown > 0 ? Math.min(shown, level(elapsed + 3L, max))
                : level(elapsed, max);
        // Gated again, because wear or the cooldown may have changed during the hold.
        if (!gate(sp, st, d)) return 0;
        return fire(sp, st, d, fx, lvl);
    }

    /** Ends a player's charge without firing. */
    public static void cancel(class_3222 sp) {
        CHARGES.remove(sp.method_5667());
    }

    /** The one place a charged skill fires — released and pressed alike. */
    static int fire(class_3222 sp, class_1799 st, ToolDef d,
                    ToolEffect fx, int n) {
        int fired = ToolBreak.on("effect") ? 0 : fx.release(sp, st, n);
        if (fired <= 0) { refused++; return 0; }
        // The cooldown scales with the fired level against the full charge.
        int full = Math.max(1, fx.chargeMax());
        // For example, skillCd 100 with full 4 and fired 2 gives 50. Firing above full counts as
        // full, and the cooldown is never below 1.
        lastCd = Math.max(1, Math.round(
                (float) (d.skillCd() * Math.min(fired, full)) / full));
        sp.method_7357().method_7906(st.method_7909(), lastCd);
        ToolHooks.wear(st, sp, 1);
        used++;
        lastCharged = fired;
        chargedTotal += fired;
        return fired;
    }

    static void tickCharges(MinecraftServer server) {
        if (CHARGES.isEmpty()) return;
        for (var it = CHARGES.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            class_3222 sp = server.method_3760().method_14602(e.getKey());
            // Drop charges whose player left, died, became a spectator,
            // switched tools or held for too long.
            boolean on = sp != null && sp.method_5805() && !sp.method_7325()
                    && ToolStack.uid(FightMode.realStack(sp, class_1268.field_5808)) == e.getValue().uid()
                    && server.method_3780() - e.getValue().start() <= 1200L;
            if (!on) it.remove();
        }
    }

    /**
     * A scheduled spin: strikes every {@code every} ticks over
     * {@code total} ticks.
     */
    private record Whirl(UUID player, long uid, int every, double radius,
                         float mul, int[] left, int total) {}

    private static final Map<UUID, Whirl> WHIRLS = new HashMap<>();

    static void whirl(class_3222 sp, class_1799 st, int ticks, int every,
                      double radius, float mul) {
        // The int[] lets the countdown change inside the record. every is at least 1 so the modulo
        // never divides by zero. A new spin replaces the player's current one.
        WHIRLS.put(sp.method_5667(), new Whirl(sp.method_5667(), ToolStack.uid(st),
                Math.max(1, every), radius, mul, new int[]{ticks}, ticks));
    }

    /** Whether the player is mid-spin. */
    public static boolean whirling(class_3222 sp) {
        return WHIRLS.containsKey(sp.method_5667());
    }

    /** Strikes landed by the spins. */
    public static int whirlHits = 0;

    static void tick(MinecraftServer server) {
        tickCharges(server);
        if (WHIRLS.isEmpty()) return;
        for (var it = WHIRLS.values().iterator(); it.hasNext(); ) {
            Whirl w = it.next();
            class_3222 sp = server.method_3760().method_14602(w.player());
            // Live main-hand stack, not realStack.
            class_1799 st = sp == null ? class_1799.field_8037 : sp.method_6047();
            boolean on = sp != null && sp.method_5805()
                    && ToolStack.uid(st) == w.uid()
                    && !ToolStack.worn(st);
            // Decrements before the check, so left runs from ticks−1 down to 0. For example, ticks
            // 20 with every 5 strikes at 15, 10, 5 and 0, which is four strikes.
            if (!on || --w.left()[0] < 0) { it.remove(); continue; }
            if (w.left()[0] % w.every() != 0) continue;
            float strike = ToolStack.attackDamage(st) * w.mul();
            // Index of this strike and of the last one.
            int slash = (w.total() - w.left()[0]) / w.every() - 1;
            int slashes = w.total() / w.every() - 1;
            // Squared distance plus 1 trims the corners of the square search box to roughly a
            // circle.
            double reach = w.radius() * w.radius() + 1.0;
            for (class_1309 e : sp.method_37908().method_8390(
                    class_1309.class,
                    sp.method_5829().method_1009(w.radius(), 1.2, w.radius()),
                    t -> ToolEffects.foe(sp, t)
                            && t.method_5858(sp) <= reach)) {
                if (ToolEffects.strike(sp, e, strike)) {
                    // Push the target away from the spinner.
                    class_243 away = ToolEffects.flat(e.method_19538().method_1020(sp.method_19538()));
                    e.method_6005(0.3, -away.field_1352, -away.field_1350);
                    whirlHits++;
                    // The third strike and the last one dig a pit.
                    if (sp.method_37908() instanceof class_3218 level
                            && (slash == 2 || slash == slashes))
                        ToolTerrain.pit(level, sp, e, slash == slashes);
                }
            }
        }
    }

    public static void clear() {
        WHIRLS.clear();
        CHARGES.clear();
    }

    /** Ends the player's spin and charge. */
    static void stop(class_3222 sp) {
        WHIRLS.remove(sp.method_5667());
        CHARGES.remove(sp.method_5667());
    }

    /** Whether the player is armed in fight mode. */
    static boolean fightArmed(class_3222 sp) { return FightMode.armed(sp); }
}
