package net.quatero.technique.higuruma;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.tool.ToolStack;
import net.quatero.technique.okkotsu.OkkotsuKatanaItem;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Higuruma's punishments: confiscation, the tool taking, the Deadly Sentence sword, and the
 * execution.
 */
public final class Penalties {

    private Penalties() {
    }

    static SentencingConfig cfg() {
        return HigurumaModule.CONFIG;
    }

    // ================== execution ==================

    public static final class_5321<class_8110> EXECUTION =
            class_5321.method_29179(class_7924.field_42534, Quatero.id("higuruma_execution"));

    // ================== confiscation ==================
    static final UUID ATTACK_ID = UUID.fromString("5e1c2a90-7d3b-4f6e-9a21-1220c0de0a77");

    /** who is confiscated, until which tick. */
    static final Map<UUID, Long> CONFISCATED = new HashMap<>();
    /** entity uuid → their tool + end tick + whether it came from the off hand */
    record Held(class_1799 stack, long until, boolean offhand) { }
    static final Map<UUID, Held> TOOLS = new HashMap<>();
    /** an active Deadly Sentence sword: end tick, pause state and its target. */
    public static final class Sword {
        public long until;
        public boolean paused;
        /** the entity this sword condemns; null = none in particular. */
        public @Nullable UUID condemned;
    }
    /** holder → sword. */
    static final Map<UUID, Sword> SWORDS = new HashMap<>();

    // ================== stats ==================
    public static int executions, toolsTaken, refused;

    /** server tick count; 0 without a server. */
    static long now(MinecraftServer s) {
        return s == null ? 0 : s.method_3780();
    }

    /**
     * Resets the penalty maps only; the executions, toolsTaken, refused and fizzles counters keep
     * counting.
     */
    public static void clear() {
        CONFISCATED.clear();
        TOOLS.clear();
        SWORDS.clear();
        FIZZLED.clear();
        HUD_ON.clear();
    }

    /** whether a confiscation is still running for this entity. */
    public static boolean confiscated(class_1309 e) {
        // An entry is kept until tick() removes it, so the tick comparison is what decides, not
        // the key's presence.
        Long until = CONFISCATED.get(e.method_5667());
        return until != null && until > now(e.method_5682());
    }

    public static int confiscatedLeft(class_1309 e) {
        Long until = CONFISCATED.get(e.method_5667());
        // Lapsed entries not yet removed report 0, never a negative count.
        return until == null ? 0 : (int) Math.max(0, until - now(e.method_5682()));
    }

    /** whether the stack is a seizable tool or Okkotsu's katana. */
    public static boolean cursedTool(class_1799 s) {
        return !s.method_7960() && (ToolStack.isTool(s) || s.method_7909() instanceof OkkotsuKatanaItem);
    }

    /** what the court took off its target. */
    public enum Taken { TOOL, TECHNIQUE, CE, STRENGTH }

    /** the held stack; for players, the real stack behind the fight loadout. */
    public static class_1799 held(class_1309 e, class_1268 h) {
        return e instanceof class_1657 p
                ? FightMode.realStack(p, h) : e.method_5998(h);
    }

    /** Confiscate for the given ticks: a held tool first, else the technique, the CE or the
     * attack strength. */
    public static Taken confiscate(class_1309 e, int ticks) {
        // Without a server now() is 0, so the end tick is just the tick count.
        long until = now(e.method_5682()) + ticks;
        // Only the first hand holding a cursed tool is seized, and the method returns there. A
        // seized tool makes no CONFISCATED entry, so casts stay unsealed.
        if (!HgBreak.on("tool")) for (class_1268 hand : class_1268.values()) {
            class_1799 tool = held(e, hand);
            if (!cursedTool(tool)) continue;
            // The copy is taken before the slot is emptied; the stored stack is what tick() later
            // gives back.
            Held prev = TOOLS.put(e.method_5667(), new Held(tool.method_7972(), until, hand == class_1268.field_5810));
            // Players are cleared through the inventory because held() reads the real stack behind
            // the fight loadout, not the hand slot.
            if (e instanceof class_1657 p) {
                // clear the inventory slot directly
                if (hand == class_1268.field_5808)
                    p.method_31548().method_5447(p.method_31548().field_7545, class_1799.field_8037);
                else p.method_31548().field_7544.set(0, class_1799.field_8037);
            } else e.method_6122(hand, class_1799.field_8037);
            // An earlier seized tool still held is given back rather than replaced.
            if (prev != null) {
                if (e instanceof class_3222 sp) sp.method_31548().method_7398(prev.stack());
                else e.method_5775(prev.stack());
            }
            toolsTaken++;
            tell(e, class_2561.method_43469("msg.quatero.court.tool_taken",
                    tool.method_7964(), ticks / 20));
            HigurumaSounds.play(e, HigurumaSounds.CONFISCATE, 1.0f, 1.0f);
            return Taken.TOOL;
        }
        CONFISCATED.put(e.method_5667(), until);
        Taken taken;
        if (Techniques.home(e) != null) taken = Taken.TECHNIQUE;
        else if (Techniques.data(e) != null) {
            // CE is zeroed once here; tick() keeps it at 0 on every other tick while the
            // confiscation runs.
            Techniques.data(e).ce = 0f; taken = Taken.CE;
        } else {
            class_1324 a =
                    e.method_5996(class_5134.field_23721);
            // Added only when absent, so repeated confiscations never stack. With
            // hgCeConfiscateAttackMul 0.5 the amount is -0.5.
            if (a != null && a.method_6199(ATTACK_ID) == null)
                a.method_26837(new class_1322(
                        ATTACK_ID, "quatero court confiscation",
                        cfg().hgCeConfiscateAttackMul - 1,
                        class_1322.class_1323.field_6331));
            taken = Taken.STRENGTH;
        }
        // CE and STRENGTH share the ce_taken message; the seconds are truncated, e.g. 1210 ticks
        // shows 60.
        tell(e, class_2561.method_43469(taken == Taken.TECHNIQUE
                ? "msg.quatero.court.technique_taken" : "msg.quatero.court.ce_taken", ticks / 20));
        HigurumaSounds.play(e, HigurumaSounds.CONFISCATE, 1.0f, 1.0f);
        return taken;
    }

    /** the court's message reaches players only. */
    static void tell(class_1297 e, class_2561 t) {
        if (e instanceof class_3222 p) p.method_7353(t, false);
    }

    /** the message for a cast blocked by confiscation, or null. */
    @org.jetbrains.annotations.Nullable
    static class_2561 locked(class_1309 e) {
        // Never applies on the client side, and the "confiscate" break switch disables it.
        if (HgBreak.on("confiscate") || e.method_37908().field_9236
                || !confiscated(e)) return null;
        return class_2561.method_43471("gate.quatero.confiscated");
    }

    /** entity id → tick until which no new fizzle is shown. */
    static final Map<Integer, Long> FIZZLED = new HashMap<>();
    public static int fizzles;
    /** a refused cast: tells the player, counts the refusal and shows a fizzle unless one was
     * shown just before. */
    static void denied(class_1309 e) {
        if (e instanceof class_3222 p) p.method_7353(class_2561.method_43469(
                "msg.quatero.court.confiscated", (confiscatedLeft(e) + 19) / 20), true);
        refused++;
        long now = now(e.method_5682());
        Long last = FIZZLED.get(e.method_5628());
        // A fizzle is shown at most once per 12 ticks per entity; FIZZLED is keyed by entity id,
        // not UUID, and cleared every 200 ticks.
        if (last != null && now < last) return;
        if (!(e.method_37908() instanceof class_3218 w)) return;
        FIZZLED.put(e.method_5628(), now + 12);
        fizzles++;
        HigurumaSounds.play(e, HigurumaSounds.FIZZLE, 1.0f, 0.9f + e.method_6051().method_43057() * 0.2f);
        HigurumaNet.fxAt(w, e.method_19538().method_1031(0, e.method_17682() * 0.62, 0), HigurumaNet.FX_FIZZLE, 0, e.method_5720());
    }

    public static boolean seals(class_1309 e) {
        return !HgBreak.on("seal") && !e.method_37908().field_9236 && confiscated(e);
    }

    /** the online player with this uuid, else the living entity loaded in any world, else null. */
    @Nullable
    static class_1309 find(MinecraftServer s, UUID u) {
        class_3222 online =
                s.method_3760().method_14602(u);
        if (online != null) return online;
        for (class_3218 w : s.method_3738()) {
            if (w.method_14190(u) instanceof class_1309 e) return e;
        }
        return null;
    }

    /**
     * The strength confiscation's modifier is saved with the entity but CONFISCATED is not, so an
     * entity loaded (a joining player too) with no entry there, as after a restart, loses it.
     */
    static void loaded(class_1297 ent) {
        if (!(ent instanceof class_1309 e) || CONFISCATED.containsKey(e.method_5667())) return;
        class_1324 a = e.method_5996(class_5134.field_23721);
        if (a != null) a.method_6200(ATTACK_ID);
    }

    static void tick(MinecraftServer s) {
        long now = now(s);
        if (!CONFISCATED.isEmpty()) {
            var it = CONFISCATED.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                boolean lapsed = en.getValue() <= now;
                // Lapsed entries are handled on any tick; running ones only on even ticks.
                if (!lapsed && now % 2 != 0) continue; // running entries are checked every other tick
                class_1309 e = find(s, en.getKey());
                if (e == null) {
                    // An unloaded entity's entry is kept until it is found again.
                    continue;
                }
                if (!lapsed) {
                    // while confiscated, an entity without a technique keeps no CE
                    JujutsuData d = Techniques.data(e);
                    if (d != null && Techniques.home(e) == null) d.ce = 0;
                    continue;
                }
                it.remove();
                class_1324 a =
                        e.method_5996(class_5134.field_23721);
                // Removing the modifier is also done for TECHNIQUE and CE confiscations, where
                // none was added.
                if (a != null) a.method_6200(ATTACK_ID);
                tell(e, class_2561.method_43471("msg.quatero.court.returned"));
            }
        }
        // Tools are returned every 10 ticks at most; an owner who cannot be found keeps the entry
        // until found.
        if (!TOOLS.isEmpty() && now % 10 == 0) for (var it = TOOLS.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            if (en.getValue().until() > now) continue;
            class_1309 e = find(s, en.getKey());
            if (e == null) continue; // given back when they're back
            class_1799 stack = en.getValue().stack();
            if (e instanceof class_3222 p)
                p.method_31548().method_7398(stack);
            else if (e instanceof class_1308 m
                    && m.method_6118(class_1304.field_6173).method_7960())
                m.method_5673(class_1304.field_6173, stack);
            else e.method_5775(stack);
            tell(e, class_2561.method_43469("msg.quatero.court.tool_returned", stack.method_7964()));
            it.remove();
        }
        if (now % 10 == 0) hud(s, now);
        if (now % 200 == 0) FIZZLED.clear();
        // Swords are purged every tick; sword() already treats an expired one as absent before
        // that.
        if (!SWORDS.isEmpty()) SWORDS.entrySet().removeIf(en -> {
            if (en.getValue().until > now) return false;
            class_1309 e = find(s, en.getKey());
            if (e != null) tell(e, class_2561.method_43471("msg.quatero.court.sword_end"));
            return true;
        });
    }

    /** players whose HUD was last sent as active. */
    static final Set<UUID> HUD_ON = new HashSet<>();

    /** sends every player's sword, confiscation, tool and gavel state to the HUD. */
    static void hud(MinecraftServer s, long now) {
        for (var p : s.method_3760().method_14571()) {
            Sword swd = sword(p);
            Held held = TOOLS.get(p.method_5667());
            int confiscate = confiscatedLeft(p);
            int dropSteel = held == null ? 0 : (int) Math.max(0, held.until() - now);
            boolean gavelled = SentencingTechnique.is(p);
            // HUD_ON makes an idle player get exactly one reset packet, not one every 10 ticks.
            if (swd == null && confiscate == 0 && dropSteel == 0 && !gavelled) {
                // going idle resets the client's HUD once
                if (HUD_ON.remove(p.method_5667()))
                    HigurumaNet.sendState(p, 0, false,
                            0, 0, 3);
                continue;
            }
            HUD_ON.add(p.method_5667());
            // 3 is the gavel value sent whenever the player is not gavelled.
            HigurumaNet.sendState(p, swd == null ? 0 : (int) Math.max(0, swd.until - now),
                    swd != null && swd.paused, confiscate, dropSteel,
                    gavelled ? SentencingTechnique.gavelState(p) : 3);
        }
    }

    /** gives the holder the sword for the given ticks, aimed at the condemned; ticks<=0
     * removes it. */
    public static void giveSword(class_1309 h, @org.jetbrains.annotations.Nullable UUID condemned, int ticks) {
        // A new sword replaces any current one, so its pause state starts false again.
        if (ticks <= 0) { SWORDS.remove(h.method_5667()); return; }
        Sword sw = new Sword();
        sw.until = now(h.method_5682()) + ticks;
        sw.condemned = condemned;
        SWORDS.put(h.method_5667(), sw);
        HigurumaSounds.play(h, HigurumaSounds.SWORD_FORM, 1.2f, 1.0f);
        tell(h, class_2561.method_43469("msg.quatero.court.sword", ticks / 20));
    }
    /** the holder's unexpired sword, or null. */
    @org.jetbrains.annotations.Nullable
    public static Sword sword(class_1309 e) {
        Sword s = SWORDS.get(e.method_5667());
        return s != null && s.until > now(e.method_5682()) ? s : null;
    }
    /** point ready: raised (never while paused). */
    public static boolean swordReady(class_1309 e) {
        Sword s = sword(e);
        return s != null && !s.paused;
    }
    /** toggles the pause; false when there is no sword. */
    public static boolean togglePause(class_1309 e) {
        Sword s = sword(e);
        if (s == null) return false;
        s.paused = !s.paused;
        tell(e, class_2561.method_43471(s.paused
                ? "msg.quatero.court.sword_paused" : "msg.quatero.court.sword_resumed"));
        return true;
    }
    /** whether the unpaused sword condemns this target: anyone with hgSwordAnyone, else only
     * the condemned. */
    public static boolean condemns(class_1309 by, class_1309 t) {
        Sword s = sword(by);
        return s != null && !s.paused
                && (cfg().hgSwordAnyone || t.method_5667().equals(s.condemned));
    }

    /**
     * THE EXECUTION — the execution damage type with an overkill, forcing the death if the
     * target survives it. Returns true when it kills.
     */
    public static boolean execute(class_1309 by, class_1309 t) {
        // Only runs in a server world against a living target.
        if (!(t.method_37908() instanceof class_3218 w) || !t.method_5805()) return false;
        // with the sword broken, only a plain attack
        if (HgBreak.on("sword")) {
            // Returns whether that 8 damage killed.
            t.method_5643(w.method_48963().method_48812(by), 8.0f);
            return !t.method_5805();
        }
        class_1282 src = new class_1282(
                w.method_30349().method_30530(class_7924.field_42534).method_40290(EXECUTION), by, by);
        t.field_6008 = 0;
        // The overkill scales with max health: 20 max health gives 21000 damage.
        t.method_5643(src, t.method_6063() * 1000f + 1000f);
        if (t.method_5805()) {                 // survived the overkill: force the death
            t.method_6033(0); t.method_6078(src);
        }
        executions++;
        HigurumaSounds.play(w, t.method_19538(), HigurumaSounds.EXECUTE, 1.6f, 1.0f);
        HigurumaNet.fxAt(w, t.method_19538().method_1031(0, t.method_17682() * 0.55, 0), HigurumaNet.FX_EXECUTE,
                Math.min(9, (int) Math.ceil(t.method_17682())), by.method_5720());
        return !t.method_5805() || t.method_29504();
    }

}
