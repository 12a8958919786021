package net.quatero.combat.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.Net;
import net.quatero.anim.Anim;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.client.render.CombatFx;
import net.quatero.client.render.CombatHud;
import net.quatero.combat.Combat;
import net.quatero.combat.Combo;
import net.quatero.combat.Fb1235Break;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_239;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_746;

/**
 * Client half of combat: combo swings predicted locally, the held guard and the
 * directional dodge, plus the animation and impact echoes the server sends back.
 *
 * The client sends only an abstract {@link Combat.Move} to the server; the
 * server decides what is played for everyone else. Dodge direction comes from
 * the movement keys.
 */
@Environment(EnvType.CLIENT)
public final class CombatClient {

    private CombatClient() {}

    private static QuateroConfig c() { return Quatero.CONFIG; }

    /** The combo window. Client-side by nature — it counts key presses. */
    static final Combo PREDICT = new Combo();

    /** Last swing landing — the basis for black-flash timing. */
    public static double lastHitAt = -1000;
    /** The combo step that landed it. */
    public static int lastHitStep = 0;
    /**
     * Mirrors the last GUARD_DOWN/GUARD_UP sent. tick() sends only when this flips, so it must
     * only change alongside a send.
     */
    static boolean guardHeld = false;
    /** Our own timers, kept locally so we never need to ask. */
    public static double staggerUntil = -1;
    /**
     * These stamps are in ClientState.now() units, which this code treats as ticks: hold, extra
     * and dodgeCooldown are added to now directly.
     */
    public static double zoneUntil = -1;
    public static double dodgeReadyAt = -1;
    public static int flashes = 0;
    /** When the attack key went down. Timing is judged on THIS, not on when the
     *  swing is handled. -1 = no live press. */
    static double pressAt = -1;

    public static class_304 DODGE;

    public static void init() {
        // leaving a world forgets every window
        ClientPlayConnectionEvents.DISCONNECT.register((h, cl) -> reset());
    }

    // ---------- local state ----------

    /** Clear everything that shapes what plays for us, including our combat poses. */
    public static void disarm() {
        var me = class_310.method_1551().field_1724;
        PREDICT.cancel();
        guardHeld = false;
        if (me != null) Anim.release(me.method_5628(), "combat:");
    }

    /** Forget every window. Called on world changes so the counters don't leak. */
    public static void reset() {
        PREDICT.cancel();
        guardHeld = false;
        // -1000 puts every stamp far in the past, so the timing window, cooldown and stagger
        // checks all start out false.
        lastHitAt = -1000; dodgeReadyAt = -1000; zoneUntil = -1000;
        staggerUntil = -1000; flashes = 0;
    }

    /**
     * Field order is the wire format: move ordinal, then dir as one byte (0–15 from the dodge
     * bits), then the flag. The ordinal is what goes out, so reordering Combat.Move changes the
     * numbers sent.
     */
    static void send(Combat.Move m, int dir, boolean just) {
        var buf = PacketByteBufs.create();
        buf.method_10804(m.ordinal()); buf.writeByte(dir); buf.writeBoolean(just);
        ClientPlayNetworking.send(Net.COMBAT, buf);
    }

    /** Where we are in our own chain. */
    public static int comboStep() { return PREDICT.step; }

    /** Drop the chain. */
    public static void breakChain() { PREDICT.breakChain(); }

    /** Guarding RIGHT NOW. */
    public static boolean guarding() { return guardHeld; }

    /** We can swing / dodge at all: alive, not spectating, with a technique
     *  OR combat-everywhere. */
    static boolean enabled(class_746 me) {
        return me != null && !me.method_7325() && me.method_5805() &&
               (ClientState.technique != null || c().combatAllPlayers);
    }

    /**
     * At priority 2 or above, only a "gen:" pose lets a swing through. A null clip at that
     * priority still blocks.
     */
    public static boolean blocked(class_746 me) {
        // stagger: nothing goes through while it lasts
        if (ClientState.now() < staggerUntil) return true;
        // something out-prioritising a swing is playing; locomotion poses never lock us out
        if (Anim.priority(me.method_5628()) < 2) return false;
        String live = Anim.playing(me.method_5628());
        return live == null || !live.startsWith("gen:");
    }

    /** Drop a locomotion pose so an authored combat clip can land on it. */
    static void dropGenPose(int id) {
        String live = Anim.playing(id);
        if (live != null && live.startsWith("gen:")) Anim.stop(id, "gen:");
    }

    /** Was this press close enough to the strike to count as black flash? */
    public static boolean inWindow(double now) {
        // Converts ticks to ms at 50 ms per tick. Example: a press 6 ticks after the hit gives 300
        // ms. With blackFlashJustMs at 300 and a 100 ms window, anything from 200 to 400 ms
        // counts.
        double ds = (now - lastHitAt) * 50D;
        // the window width depends on whether we are still inside a zone
        double win = Combat.blackFlashWindowMs(class_310.method_1551().field_1724, now < zoneUntil);
        return Math.abs(ds - c().blackFlashJustMs) <= win;
    }

    // ---------- input ----------

    // Record when the attack key went down, so timing starts on the PRESS.
    public static void onKey(class_3675.class_306 key) {
        var cl = class_310.method_1551();
        if (cl.field_1690 != null && key.equals(KeyBindingHelper.getBoundKeyOf(cl.field_1690.field_1886)))
            pressAt = ClientState.now();
    }

    // Attack entry point. Returns true when we ate the click so it never
    // reaches vanilla.
    public static boolean attack() {
        var cl = class_310.method_1551();
        var me = cl.field_1724;
        // Returning false hands the click to vanilla; true swallows it.
        if (!FightModeClient.allows()) return false;
        boolean mission = FightModeClient.active();
        if (mission && !enabled(me)) return true;   // fight mode swallows it
        // combo in fight mode or on an empty hand; a block under the crosshair
        // stays vanilla unless fight mode keeps block breaking off
        if (enabled(me) && (mission || me.method_6047().method_7960()) && !me.method_3144()
                && cl.field_1765 != null
                && (cl.field_1765.method_17783() != class_239.class_240.field_1332 || FightModeClient.noBreak()))
            return combo(me);
        return false;
    }

    /** Hold-path hook: one combo press, timed from now. */
    public static void punch() {
        var me = class_310.method_1551().field_1724;
        if (me == null || !enabled(me) || me.method_3144() || !FightModeClient.allows()) return;
        pressAt = ClientState.now();   // count down from the press, like click mode
        combo(me);
    }

    private static boolean combo(class_746 me) {
        // Still true, so a refused swing never falls through to a vanilla attack.
        if (blocked(me) || guardHeld) return true;   // ate it, but do nothing
        double now = ClientState.now();
        // Judge timing from the press when it is fresh (under two ticks old),
        // otherwise from now. Consumed here either way, so one stale stamp
        // can't time a later swing.
        double originAt = (pressAt >= 0 && now - pressAt < 2.0) ? pressAt : now;
        pressAt = -1;
        int windowTicks = c().comboChainTicks;
        // Peeks at the step this press would reach without committing it, so the timing check can
        // use it first.
        int predicted = PREDICT.next(windowTicks);
        // Step 1 opens a chain and has no hit to time against. Only steps 2 and up can be
        // justified, and only with a technique.
        boolean justified = ClientState.technique != null
                && predicted >= 2 && inWindow(originAt);
        // A negative result plays nothing locally, but the press is still sent below.
        int step = PREDICT.press(justified, windowTicks);
        if (step == 0) return true;    // inside the windup
        if (step > 0) {
            dropGenPose(me.method_5628());
            Anim.play(me.method_5628(), Combat.comboClip(me, step), 0, "");
        }
        send(Combat.Move.ATTACK, 0, justified);
        return true;
    }

    public static void tick(class_310 mc) {
        var me = mc.field_1724;
        if (me == null) return;
        // the chain advanced on its own: play the step it reached
        int settle = PREDICT.tick(c().comboChainTicks);
        if (settle > 0)
            Anim.play(me.method_5628(), Combat.comboClip(me, settle), 0, "");
        CombatHud.tick();

        if (mc.field_1755 == null && enabled(me) && FightModeClient.allows()) {
            // GUARD (use key held). In fight mode it also needs sneak, or the
            // rmbguard switch off a mission target. Otherwise: bare main hand
            // and an off-hand that is empty or of that use action.
            class_1799 off = me.method_6079();
            boolean sneaking = mc.field_1690.field_1832.method_1434();
            boolean guard = mc.field_1690.field_1904.method_1434() && (FightModeClient.active()
                    ? (sneaking || (ClientBreak.on("rmbguard") && !FightModeClient.missionTarget()))
                    : (me.method_6047().method_7960()
                       && (off.method_7960() || off.method_7976() == class_1839.field_8952)));
            // Edge-triggered: one packet per transition, not one per tick.
            if (guard != guardHeld) {
                guardHeld = guard;
                send(guard ? Combat.Move.GUARD_DOWN : Combat.Move.GUARD_UP, 0, false);
                // don't start the local pose while something out-prioritises it
                if (guard && !blocked(me)) {
                    PREDICT.cancel();   // guarding drops the combo
                    dropGenPose(me.method_5628());   // a walk pose mustn't hide the guard stance
                    Anim.play(me.method_5628(), Combat.guardClip(me), -1, "");
                } else if (!guard) {
                    releaseGuardPose(me.method_5628());
                }
            }

            // DODGE. The direction comes from the movement keys.
            while (DODGE.method_1436()) {
                // Bits 1 and 2 form the x axis (1 is positive); bits 8 and 4 form the z axis (8 is
                // positive). Opposite keys cancel to 0.
                int dir = (mc.field_1690.field_1894.method_1434() ? 1 : 0)
                        | (mc.field_1690.field_1881.method_1434() ? 2 : 0)
                        | (mc.field_1690.field_1913.method_1434() ? 4 : 0)
                        | (mc.field_1690.field_1849.method_1434() ? 8 : 0);
                double now = ClientState.now();
                // the server always hears the dodge, even when we can't play it locally
                send(Combat.Move.DODGE, dir, false);
                // The DODGE packet has already gone out; these checks only decide the local clip.
                // continue keeps draining queued presses.
                if (now < dodgeReadyAt || blocked(me) || !PREDICT.cancelable()) continue;
                dodgeReadyAt = now + c().dodgeCooldown;
                PREDICT.cancel();
                int fx = (dir & 1) - ((dir >> 1) & 1);
                int fz = ((dir >> 3) & 1) - ((dir >> 2) & 1);
                if (fx == 0 && fz == 0) fx = -1;   // no input: dodge back
                // Ties go to the x axis. Example: dir 9 (bits 1 and 8) gives fx 1 and fz 1, so the
                // clip is "f".
                String dAxis = (fx != 0 && (fz == 0 || Math.abs(fx) >= Math.abs(fz)))
                        ? (fx > 0 ? "f" : "b") : (fz > 0 ? "r" : "l");
                Anim.play(me.method_5628(), "combat:dodge_" + dAxis, 0, "");
            }
            return;
        }

        // Reached when a screen is open, we can't act, or input isn't allowed. It tells the server
        // the guard is up and drops every "combat:" entry, not just the guard poses.
        if (guardHeld) {
            send(Combat.Move.GUARD_UP, 0, false);
            guardHeld = false;
            Anim.release(me.method_5628(), "combat:");   // drop the pinned guard entry
        }
        // leftover dodge presses while unable to act are discarded
        while (DODGE.method_1436()) {}
    }

    /** Drop every guard entry: the shared guard, tool guard and parry poses, and
     *  any {@code combat:<tech>_guard} clip currently playing — unless
     *  {@code gavelguard} owns that last part. */
    public static void releaseGuardPose(int entityId) {
        Anim.release(entityId, "combat:guard");
        Anim.release(entityId, "combat:tool_guard");
        Anim.release(entityId, "combat:parry");
        // With gavelguard on, only the three fixed poses above are released.
        if (Fb1235Break.on("gavelguard")) return;
        var cur = Anim.current(entityId);
        // Only the clip currently playing is checked; a technique guard that isn't current stays.
        if (cur != null && cur.clip.id.startsWith("combat:") && cur.clip.id.endsWith("_guard"))
            Anim.release(entityId, cur.clip.id);
    }

    // ---------- animation receive ----------

    public static void onAnim(class_1297 e, String clip, int hold, boolean predicted, String next) {
        var mc = class_310.method_1551();
        if (e == null) return;
        boolean self = (e == mc.field_1724);

        // "-<clip>" releases that clip
        if (clip.startsWith("-")) {
            // clip must not be null, or startsWith throws.
            Anim.release(e.method_5628(), clip.substring(1));
            return;
        }
        if (clip.startsWith("combat:"))
            dropGenPose(e.method_5628());
        // Handled before the predicted-self return, so our stagger always freezes input, even on
        // an echo that is otherwise skipped.
        if (clip.equals("combat:stagger") && self) {
            // OUR hit connected: the client loop freezes for the stagger's length
            staggerUntil = ClientState.now() + hold;
            PREDICT.cancel();   // hitstun drops the chain
        }
        // Our own predicted clips already play locally — don't restart them on the echo.
        if (predicted && self) return;
        // An empty clip clears every "combat:" entry on that entity.
        if (clip.isEmpty()) Anim.release(e.method_5628(), "combat:");
        else Anim.play(e.method_5628(), clip, hold, next);
    }

    // ---------- impact VFX ----------

    public static void onImpact(class_1297 v, int kind, class_1297 other,
                                float strength, int guardPct, String technique, int extra, int extra2) {
        var mc = class_310.method_1551();
        double now = ClientState.now();
        // Only contacts we made feed timing. Kinds 0–2 stamp lastHitAt, and lastHitStep falls back
        // to PREDICT.last once the chain is back at step 0.
        boolean byMe = other != null && other == mc.field_1724;
        // contacts we connect feed black-flash timing
        if (byMe && (kind == 0 || kind == 1 || kind == 2)) { lastHitAt = now; lastHitStep = PREDICT.step > 0 ? PREDICT.step : PREDICT.last; }
        // Kind 2 opens a zone: extra is its length in ticks and extra2 is the flash count.
        if (kind == 2 && byMe) { zoneUntil = now + extra; flashes = extra2; }
        CombatFx.impact(v, kind, other, strength, technique);
        CombatHud.impact(v, kind, other, guardPct, extra2);
    }

}
