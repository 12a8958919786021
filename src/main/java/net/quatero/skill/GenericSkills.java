package net.quatero.skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Generic skills: two orthogonal grants (RCT heal + simple-domain ward) and the runtime that runs them. */
public final class GenericSkills {

    private GenericSkills() {}

    public enum Skill { RCT, WARD }

    /**
     * Reads CONFIG on every call, so replacing CONFIG takes effect immediately.
     */
    public static SkillConfig cfg() {
        return CONFIG;
    }

    public static SkillConfig CONFIG = new SkillConfig();

    // ---------------- owned skills (grants) + the awakening one-shot, as a persistent attachment ----------------

    public static final AttachmentType<SkillData> DATA =
            AttachmentRegistry.<SkillData>builder()
                    .persistent(SkillData.CODEC)
                    .copyOnDeath()
                    .initializer(SkillData::new)
                    .buildAndRegister(Quatero.id("generic_skills"));

    /**
     * Creates the attachment if absent. Use has() for reads that should not create one.
     */
    public static SkillData data(class_3222 p) { return p.getAttachedOrCreate(DATA); }

    public static boolean has(class_3222 p, Skill s) {
        SkillData d = p.getAttached(DATA);
        if (d == null) return false;
        return s == Skill.RCT ? d.rct : d.ward;
    }

    /** Whether an entity is a player with RCT. */
    public static boolean hasRct(class_1309 e) {
        return e instanceof class_3222 sp && has(sp, Skill.RCT);
    }

    /** Ward is usable if unlocked, or a temporary grant is active. */
    public static boolean wardAvailable(class_3222 p) {
        // Temporary grants are held in memory only; they are not persisted and are lost on
        // clear().
        return has(p, Skill.WARD) || TEMP_WARD.contains(p.method_5667());
    }

    private static final Set<UUID> TEMP_WARD = new HashSet<>();

    public static void allowWard(UUID u, boolean on) { if (on) TEMP_WARD.add(u); else TEMP_WARD.remove(u); }
    public static boolean tempWard(UUID u) { return TEMP_WARD.contains(u); }

    /** Grant a skill (persists + syncs). Returns true if it was newly gained. */
    public static boolean unlock(class_3222 p, Skill s, boolean awaken) {
        SkillData d = data(p);
        boolean had = s == Skill.RCT ? d.rct : d.ward;
        // Clamped to at least 1 so that 0 keeps meaning "not awakened" even at world time 0.
        // Non-awakening grants leave rctAt unchanged.
        if (s == Skill.RCT) { d.rct = true; if (awaken) d.rctAt = Math.max(1, p.method_37908().method_8510()); }
        else d.ward = true;
        sync(p, true);
        return !had;
    }

    /** Revoke a skill. Stops any running cast and wipes the matching unlock. Returns whether it was held. */
    public static boolean revoke(class_3222 p, Skill s) {
        SkillData d = data(p);
        boolean had = s == Skill.RCT ? d.rct : d.ward;
        if (s == Skill.RCT) { d.rct = false; d.rctAt = 0; Rct.stop(p, false); }
        else { d.ward = false; if (!TEMP_WARD.contains(p.method_5667())) SimpleDomain.end(p, false); }
        sync(p, true);
        return had;
    }

    // ---------------- runtime (flags, HP bars, cooldowns) ----------------

    public static final class State {
        // RCT heal.
        public boolean rctDown;     // RCT key held
        public boolean channel;     // RCT channel active
        public boolean rctBrain;
        public long rctFrom; public long rctLockUntil;   // RCT lockout end (server tick)
        public int repairT;         // repair progress, out of cfg().rctRepairTicks
        // Simple domain ward.
        public boolean wardUp;
        public boolean wardSet;
        public int wardSetT;
        /**
         * Any negative value reads as full in sync and clearCooldowns.
         */
        public float wardHp = -1f;  // durability remaining; -1 = full
        public long wardLockUntil;  // ward lockout end (server tick)
        public long blockFxAt;
        public class_1937 wardWorld;
        /**
         * The MIN_VALUE / 2 sentinels keep "now - field" from overflowing while still reading as
         * long ago.
         */
        public long wardResendAt = Long.MIN_VALUE / 2;
        public boolean wardPoseOff;
        // Awakening.
        public long lastRoll = Long.MIN_VALUE / 2;
        public long lastStrong = Long.MIN_VALUE / 2;
        public boolean pending;

        int sentSig = Integer.MIN_VALUE;    // signature of the last packet sent (dedupe)
        long sentAt;                        // server tick of the last packet sent (heartbeat)
        float lastHp = -1;
    }

    static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Created on demand and kept until forget or clear.
     */
    public static State state(class_3222 p) { return STATES.computeIfAbsent(p.method_5667(), u -> new State()); }
    @Nullable public static State peek(class_1309 e) { return STATES.get(e.method_5667()); }

    /** Combat clock: the server tick counter. */
    public static long now(class_1309 e) { return e.method_5682() == null ? 0L : e.method_5682().method_3780(); }

    /** Test-only manual grade override (index on {@link #gradeIndex}'s scale), per player. */
    public static final Map<UUID, Integer> TEST_GRADE = new HashMap<>();

    /**
     * Grade index of an entity on {@link #gradeIndex}'s scale, with FLY counted as G4. A test override wins;
     * entities without a declared grade count as SPECIAL.
     */
    public static int grade(class_1309 e) {
        // The isEmpty check skips the lookup in normal play.
        Integer t = TEST_GRADE.isEmpty() ? null : TEST_GRADE.get(e.method_5667());
        if (t != null) return t;
        int gi = gradeIndex(Spirits.gradeOf(e, Spirits.Grade.SPECIAL));
        // Result is always in 0..6, with FLY folded into 0.
        return switch (gi) { case 0, -1 -> 0; case 1 -> 1; case 2 -> 2; case 3 -> 3; case 4 -> 4; case 5 -> 5; default -> 6; };
    }

    /** Debug counters. */
    public static int refusedLocked, refusedFight, accepted, poseReleases;

    /**
     * Scale is -1 (FLY) to 6 (SPECIAL). The order here defines which grades count as stronger.
     */
    public static int gradeIndex(Spirits.Grade g) {
        return switch (g) { case FLY -> -1; case G4 -> 0; case G3 -> 1; case SEMI2 -> 2; case G2 -> 3;
                    case SEMI1 -> 4; case G1 -> 5; case SPECIAL -> 6; };
    }

    // ---------------- input (cast arbitration) ----------------

    /**
     * A skill key press or release from a client (0 = RCT, 1 = ward). Presses need fight mode armed and the
     * skill unlocked, unless the rcthold break is on.
     *
     * @return whether the input is accepted
     */
    public static boolean playerInput(class_3222 p, int skill, boolean down) {
        if (skill != 0 && skill != 1) return false;
        // Only presses need fight mode. Releases always pass, so a held key can always be let go.
        if (down && !FightMode.armed(p) && !net.quatero.skill.SkillBreak.on("rcthold")) {
            refusedFight++;
            FightMode.refuse(p); // feedback instead of a silent drop
            return false;
        }
        // The fight-mode refusal comes first, so it gives feedback even to dead or spectating
        // players.
        if (!p.method_5805() || p.method_7325()) return false;
        if (skill == 0) {
            // Releases reach Rct.press even without the skill, so a channel can still stop after
            // RCT is revoked.
            if (down && !has(p, Skill.RCT) && !net.quatero.skill.SkillBreak.on("rcthold")) { refusedLocked++; deny(p, "locked_rct"); return false; } // key exists, press refused
            accepted++;
            if (down) Combat.breakChain(p);
            Rct.press(p, down);
            return true;
        }
        // The ward toggles on press. Releases are accepted but do nothing.
        if (!down) return true;
        if (!wardAvailable(p) && !net.quatero.skill.SkillBreak.on("rcthold")) { refusedLocked++; deny(p, "locked_ward"); return false; } // key exists, press refused
        accepted++;
        Combat.breakChain(p);
        SimpleDomain.toggle(p);
        return true;
    }

    /** Action-bar notice for a refused key press. */
    static void deny(class_3222 p, String why) {
        p.method_7353(class_2561.method_43471("message.quatero.gen.deny." + why).method_27692(class_124.field_1080), true);
    }

    /** Drops the held cast pose. */
    public static void releasePose(class_3222 p) {
        poseReleases++;
        Net.anim(p, SkillBreak.on("pose") ? "" : "-gen:", 0, false, "");
    }

    /** Forced disarm: stops RCT and ends the ward. */
    public static void disarm(class_3222 p) { Rct.stop(p, true); SimpleDomain.end(p, false); }

    // ---------------- server tick (drives HP/bars/state) ----------------

    public static void tick(MinecraftServer server) {
        for (class_3222 p : server.method_3760().method_14571()) {
            State s = state(p);
            // Dead players drop channel, ward, the pending roll and the slow modifier.
            if (!p.method_5805()) {
                if (s.channel) Rct.stop(p, false);
                if (s.wardUp || s.wardSet) SimpleDomain.end(p, false); // no washback on death
                s.pending = false;
                setSpeed(p, 0);
                continue;
            }
            Awakening.tick(p, s);   // deferred awakening roll after a strong hit
            Rct.tick(p, s);
            SimpleDomain.tick(p, s);
            // The modifier is mul - 1, so a config of 1 gives 0 and removes it. The channel takes
            // priority over the ward.
            setSpeed(p, s.channel ? cfg().rctMoveMul - 1f : (s.wardUp || s.wardSet) ? cfg().wardMoveMul - 1f : 0f);
            // No sprinting while channeling, or while sprinting with the ward up.
            if (s.channel || ((s.wardUp || s.wardSet) && p.method_5624())) p.method_5728(false);
            // An unforced sync sends only on change or on the heartbeat.
            sync(p, false);
        }
    }

    /**
     * This UUID must stay constant; it is how the modifier is found, replaced and removed.
     */
    static final UUID SLOW = UUID.fromString("c3b1e0f7-6a2d-4e8b-9d51-0a7f3c2e9b14");

    static void setSpeed(class_1309 e, float mul) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        class_1322 m = a.method_6199(SLOW);
        if (mul == 0f) { if (m != null) a.method_6200(SLOW); return; }
        // Skips re-adding an unchanged value every tick.
        if (m != null && Math.abs(m.method_6186() - mul) < 1e-4) return;
        // The old modifier must be removed first, because an attribute rejects a second modifier
        // with the same UUID.
        if (m != null) a.method_6200(SLOW);
        a.method_26835(new class_1322(SLOW, "quatero generic skill", mul, class_1322.class_1323.field_6331));
    }

    // ---------------- state sync → client ----------------

    public static void sync(class_3222 p, boolean force) {
        // No connection yet: nothing to send to.
        if (p.field_13987 == null) return;
        State s = STATES.get(p.method_5667());
        SkillData d = p.getAttached(DATA);
        long now = now(p);

        int flags = 0;
        // The ward bit also covers temporary grants. Bit 64 tells the client the grant is
        // temporary.
        boolean rctU = d != null && d.rct, wardU = wardAvailable(p), awU = TEMP_WARD.contains(p.method_5667());
        if (rctU) flags |= 1;
        if (wardU) flags |= 2;
        if (s != null) {
            if (s.channel) flags |= 4;
            if (s.wardUp) flags |= 8;
            if (s.wardSet) flags |= 0x10;
        }
        if (awU) flags |= 64;
        // Ward durability as a fraction of full; -1 (full) sends 1.
        float hp = s == null ? 1 : (s.wardHp < 0 ? 1 : s.wardHp / SimpleDomain.durability(p));
        // Remaining lockout ticks, never negative.
        int wardLock = s == null ? 0 : (int) Math.max(0, s.wardLockUntil - now);
        int rctLock = s == null ? 0 : (int) Math.max(0, s.rctLockUntil - now);
        int gi = grade(p);

        // Continuous metrics scaled into the dedupe signature, so a change here forces a send.
        if (rctU && Rct.canRepair(p, net.quatero.jujutsu.Techniques.data(p), gi)) flags |= 0x80; // RCT usable now
        float cdRemain = s == null ? 0 : (float) s.repairT / java.lang.Math.max(1, cfg().rctRepairTicks);
        // Live tuning values, sent along with the state.
        float rctBombCh = cfg().rctBurnoutFailChance;
        float healPs = Rct.healPerSec(gi), cePs = healPs * Rct.cePerHp(gi), wardPs = cfg().wardCost;
        // Lockouts count only as on or off, so a countdown alone does not force a send. HP is
        // quantised to steps of 1/50 and repair progress to steps of 1/20. The tuning floats are
        // not in the signature and reach the client only on a heartbeat or a forced send.
        int sig = flags * 31 + Math.round(hp * 50) * 7 + Math.min(wardLock, 1) * 1013 + Math.min(rctLock, 1) * 3001
                + gi * 97 + Math.round(cdRemain * 20) * 7919;
        // Send only on change, plus a heartbeat every 20 ticks.
        if (!force && sig == (s == null ? Integer.MIN_VALUE : s.sentSig) && now - (s == null ? 0 : s.sentAt) < 20) return;
        if (s != null) { s.sentSig = sig; s.sentAt = now; }
        final int fl = flags;
        final float fhp = hp;
        final int fwl = wardLock, frl = rctLock;
        Net.send(p, SkillNet.STATE, b -> {
            // The write order is the packet layout; the client must read fields in the same order.
            // Flags must fit in one byte.
            b.writeByte(fl);
            b.writeFloat(fhp);
            b.method_10804(fwl);
            b.method_10804(frl);
            b.writeFloat(healPs);     // RCT HP/s
            b.writeFloat(cePs);       // RCT CE/s
            b.writeFloat(wardPs);     // ward cost
            b.writeFloat(cdRemain);   // [0..1] repair progress
            b.writeFloat(rctBombCh);  // burnout-fail chance
        });
    }

    /** End all cooldowns/lockouts immediately. Leaves active domains/channels running. */
    public static void clearCooldowns(class_3222 p) {
        State s = STATES.get(p.method_5667()); if (s == null) return;
        // Resetting lastRoll also reopens the awakening roll cooldown.
        s.rctLockUntil = 0; s.wardLockUntil = 0; s.lastRoll = Long.MIN_VALUE / 2; // lockouts + the awaken roll gate
        if (!s.wardUp && !s.wardSet) s.wardHp = -1; // a not-active ward returns to full (active ones keep their depth)
    }

    /**
     * Grants in the attachment persist; only runtime state is dropped.
     */
    static void forget(UUID u) { STATES.remove(u); TEMP_WARD.remove(u); SimpleDomain.ACTIVE.remove(u); }

    /** Drops all generic-skill runtime state and counters. Attachments (grants) persist. */
    public static void clear() { STATES.clear(); TEMP_WARD.clear(); SimpleDomain.ACTIVE.clear(); Awakening.clearCounts(); }

}
