package net.quatero.entity;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;

/**
 * Base for sorcerer NPCs whose stats come from a {@link QuateroConfig.CombatProfile}.
 */
public abstract class JujutsuNpc extends net.minecraft.class_1314 implements Combat.HasCeDef {

    /** Stat generation written to saves; saves from an older generation get migrated on load. */
    private static final int STATS_VERSION = 2;

    /**
     * -2^30 puts the last hurt far in the past, so the regen delay is already met from the first
     * tick. Adding 2^30 to the age does not overflow the int.
     */
    private int lastHurtAge = -1_073_741_824;
    // observed damage cadence, for dodge timing: tick + spacing of the most recent hit
    private long hitLastTick = -1;
    private int hitInterval = -1;
    private float hitLastHp = -1;
    /** Last non-player foe, saved so the chase can be picked up again; dropped after 200 ticks
     *  without it resolving. */
    private java.util.UUID lastFoe;
    private int foeLost;

    protected JujutsuNpc(net.minecraft.class_1299<? extends JujutsuNpc> type, net.minecraft.class_1937 world) {
        super(type, world);
    }

    @Override
    public boolean method_5947() { return true; }

    @Override
    protected float method_18394(net.minecraft.class_4050 pose, net.minecraft.class_4048 dims) { return 1.62f; }

    /** The NPCs combat profile from the config. */
    protected abstract QuateroConfig.CombatProfile profile();

    @Override
    public float ceDef() { return profile().ceDef; }

    @Override
    public boolean method_5643(net.minecraft.class_1282 source, float amount) {
        boolean hit = super.method_5643(source, amount);
        // Only hits that were accepted restart the regen delay.
        if (hit) lastHurtAge = field_6012;
        return hit;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // Server only: heals once every 20 ticks while below max health, once npcRegenAfterTicks
        // have passed since the last accepted hit.
        if (!method_37908().field_9236 && method_5805()
                && method_6032() < method_6063()
                && field_6012 % 20 == 0
                && field_6012 - lastHurtAge >= Quatero.CONFIG.npcRegenAfterTicks) {
            method_6025(Quatero.CONFIG.npcRegenPerSec);
        }
        // server side: watch the live target's boom
        if (!method_37908().field_9236) {
            net.minecraft.class_1309 foe = method_5968();
            if (foe != null && foe.method_5805()) CombatGoal.watchBoom(this, foe, profile(),
                    avoidBoom());
        }
        trackHitInterval();
        reacquireFoe();
    }

    /** Followed-foe persistence: a live foe is remembered and resets the lost count; otherwise
     *  the remembered foe is re-targeted when alive within 40 blocks, for up to 200 ticks. */
    private void reacquireFoe() {
        if (!(method_37908() instanceof net.minecraft.class_3218 level)) return;
        net.minecraft.class_1309 foe = method_5968();
        if (foe != null && foe.method_5805()) {
            // Players are never remembered, so only non-player foes are chased again.
            lastFoe = foe instanceof net.minecraft.class_1657 ? null : foe.method_5667();
            foeLost = 0;
            return;
        }
        if (lastFoe == null) return;
        // Counts ticks without a live target; a live target resets it to 0. After 200 ticks the
        // remembered foe is dropped.
        if (++foeLost > 200) { lastFoe = null; return; }
        if (level.method_14190(lastFoe) instanceof net.minecraft.class_1309 back
                && back.method_5805() && method_5858(back) <= 1600.0) {
            method_5980(back);
        }
    }

    /** Track the most recent observed hit and its spacing (server side: HP authority + tick). */
    private void trackHitInterval() {
        // On the client now stays 0. hitLastTick then never exceeds 0, so no spacing is measured
        // there.
        long now = (!method_37908().field_9236 && method_5682() != null)
                ? method_5682().method_3780() : 0;
        float hp = method_6032();
        // The first call only seeds hitLastHp (it starts at -1). The 0.01 margin ignores tiny
        // drops, and healing never counts as a hit.
        if (hitLastHp >= 0f && hp < hitLastHp - 0.01f) {
            if (hitLastTick > 0) hitInterval = (int) (now - hitLastTick);
            hitLastTick = now;
        }
        hitLastHp = hp;
    }

    /** Whether this mob steps away from a boom; subclasses may override. */
    protected boolean avoidBoom() { return true; }

    /**
     * Ticks until the next hit, predicted from the spacing of the last two observed hits,
     * else {@code -1}.
     */
    protected int predictedHitIn() {
        if (hitInterval <= 0 || hitLastTick < 0) return -1;
        long now = (!method_37908().field_9236 && method_5682() != null)
                ? method_5682().method_3780() : 0;
        // Example: last hit at 1000, spacing 15, now 1010 gives 5. The result turns negative once
        // the predicted tick has passed.
        return (int) (hitLastTick + hitInterval - now);
    }

    @Override
    public void method_5652(net.minecraft.class_2487 tag) {
        super.method_5652(tag);
        // Written on every save, so a reloaded mob only migrates once.
        tag.method_10569("StatsVersion", STATS_VERSION);
        if (lastFoe != null) tag.method_25927("LastFoe", lastFoe);
    }

    @Override
    public void method_5749(net.minecraft.class_2487 tag) {
        super.method_5749(tag);
        if (tag.method_25928("LastFoe")) lastFoe = tag.method_25926("LastFoe");
        // a saved mob from an older stat generation gets its attribute values reset to the
        // current profile and a full heal
        if ((tag.method_10545("StatsVersion") ? tag.method_10550("StatsVersion") : 0) < STATS_VERSION
                && tag.method_25928("UUID")) {
            // Needs a saved UUID too, so a tag without one is not migrated even when StatsVersion
            // is missing.
            migrateStats();
        }
    }

    private void migrateStats() {
        QuateroConfig.CombatProfile p = profile();
        // Only the six profile stats are reset. The follow range from baseAttributes is left as
        // saved.
        setAttr(net.minecraft.class_5134.field_23716, p.hp);
        setAttr(net.minecraft.class_5134.field_23719, p.speed);
        setAttr(net.minecraft.class_5134.field_23721, p.atk);
        setAttr(net.minecraft.class_5134.field_23718, p.kb);
        setAttr(net.minecraft.class_5134.field_23724, p.armor);
        setAttr(net.minecraft.class_5134.field_23725, p.toughness);
        // Heals to the new maximum after the health attribute changed.
        method_6033(method_6063());
    }

    private void setAttr(net.minecraft.class_1320 attr, double v) {
        net.minecraft.class_1324 i = method_5996(attr);
        if (i != null) i.method_6192(v);
    }

    /** Default attribute builder for subclasses: stats from the profile plus the given follow range. */
    protected static net.minecraft.class_5132.class_5133 baseAttributes(QuateroConfig.CombatProfile p,
                                                                                 double followRange) {
        return net.minecraft.class_1308.method_26828()
                .method_26868(net.minecraft.class_5134.field_23716, p.hp)
                .method_26868(net.minecraft.class_5134.field_23719, p.speed)
                .method_26868(net.minecraft.class_5134.field_23721, p.atk)
                .method_26868(net.minecraft.class_5134.field_23717, followRange)
                .method_26868(net.minecraft.class_5134.field_23718, p.kb)
                .method_26868(net.minecraft.class_5134.field_23724, p.armor)
                .method_26868(net.minecraft.class_5134.field_23725, p.toughness);
    }

    /** Makes {@code npc} go after {@code foe}: a warden gets a memory and is angered at the foe;
     *  any other mob targets the foe and stores it as its attack target. */
    public static void provoke(net.minecraft.class_1308 npc, net.minecraft.class_1309 foe) {
        // The warden branch returns early, so that mob never gets the plain target and memory
        // below.
        if ((Object) npc instanceof net.minecraft.class_7260 sw) {
            sw.method_18868().method_24525(net.minecraft.class_4140.field_38103,
                    net.minecraft.class_3902.field_17274, 1200L);
            sw.method_42212(foe, 150, false);
            sw.method_43274(foe);
            return;
        }
        npc.method_5980(foe);
        npc.method_18868().method_18878(net.minecraft.class_4140.field_22355, foe);
    }

    /** Faces the foe, then inputs a dodge in direction {@code dir}. */
    public static void dodge(net.minecraft.class_1308 npc, net.minecraft.class_1309 foe, int dir) {
        face(npc, foe);
        Combat.input(npc, Combat.Move.DODGE, dir, false);
    }

    /** Turns the NPC's yaw, body and head toward the foe. */
    public static void face(net.minecraft.class_1308 npc, net.minecraft.class_1309 foe) {
        // Yaw is the atan2 angle in degrees minus 90. A foe straight along +z gives 0, and along
        // +x gives -90.
        float yaw = (float) (net.minecraft.class_3532.method_15349(foe.method_23321() - npc.method_23321(),
                foe.method_23317() - npc.method_23317()) * (180f / Math.PI)) - 90f;
        npc.method_36456(yaw);
        npc.method_5636(yaw);
        npc.method_5847(yaw);
    }

    /**
     * Targets nearby living mobs (within 16 blocks) whose current target is this mob.
     */
    public static final class TargetAttackersGoal extends net.minecraft.class_1405 {

        public TargetAttackersGoal(net.minecraft.class_1308 mob) {
            super(mob, false);
            method_6265(java.util.EnumSet.of(net.minecraft.class_1352.class_4134.field_18408));
        }

        @Override
        public boolean method_6264() {
            // The first matching mob wins, in whatever order the world query returns.
            for (net.minecraft.class_1309 e : field_6660.method_37908().method_8390(
                    net.minecraft.class_1309.class, field_6660.method_5829().method_1014(16.0),
                    e -> e instanceof net.minecraft.class_1308 m && m.method_5968() == field_6660
                            && e.method_5805() && e != field_6660)) {
                field_6664 = e;
                return true;
            }
            return false;
        }

        @Override
        public void method_6269() {
            field_6660.method_5980(field_6664);
            super.method_6269();
        }

        @Override
        public boolean method_6266() {
            // Stops once the attacker dies or the mob has switched to another target.
            return field_6664 != null && field_6664.method_5805()
                    && field_6660.method_5968() == field_6664;
        }
    }
}
