// Stand-in for Minecraft's MobEntity (net.minecraft.entity.mob.MobEntity), for the build and the start example: goal and target selectors, target, controls, persistence; draws nothing.
package net.minecraft;

import java.util.*;

public abstract class class_1308 extends class_1309 {
    public final class_1355 field_6201 = new class_1355(); // goalSelector
    public final class_1355 field_6185 = new class_1355(); // targetSelector
    public int field_6194; // experiencePoints
    private final class_1333 lookControl;
    private final class_1335 moveControl;
    private final class_1408 navigation;
    private final class_1413 visibilityCache;
    private final EnumMap<class_1304, Float> dropChances = new EnumMap<>(class_1304.class);
    private class_1309 target;
    private boolean persistent;
    private boolean aiDisabled;
    private int ambientSoundChance;

    public class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.lookControl = new class_1333(this);
        this.moveControl = new class_1335(this);
        this.navigation = method_5965(world);
        this.visibilityCache = new class_1413(this);
        if (world != null && !world.field_9236) method_5959();
    }

    public static class_5132.class_5133 method_26828() {
        return class_1309.method_26827().method_26868(class_5134.field_23717, 16.0).method_26867(class_5134.ATTACK_KNOCKBACK);
    }

    protected void method_5959() { }
    protected class_1408 method_5965(class_1937 world) { return new class_1408(this, world) { }; }
    public class_1408 method_5942() { return navigation; }
    public class_1333 method_5988() { return lookControl; }
    public class_1335 method_5962() { return moveControl; }
    public class_1413 method_5985() { return visibilityCache; }

    @Override public class_1309 method_5968() { return target; }
    public void method_5980(class_1309 target) { this.target = target; }

    /** A melee hit (tryAttack): the target takes the mob's attack damage, and the knockback when it lands. */
    public boolean method_6121(class_1297 target) {
        float damage = (float) method_26825(class_5134.field_23721);
        float knockback = (float) method_26825(class_5134.ATTACK_KNOCKBACK);
        boolean hit = target.method_5643(method_48923().method_48812(this), damage);
        if (hit) {
            if (knockback > 0f && target instanceof class_1309 l) {
                double yaw = Math.toRadians(method_36454());
                l.method_6005(knockback * 0.5f, Math.sin(yaw), -Math.cos(yaw));
                method_18799(method_18798().method_18805(0.6, 1.0, 0.6));
            }
            method_5723(this, target);
            method_6114(target);
        }
        return hit;
    }

    public boolean method_5947() { return persistent; }
    public void method_5971() { this.persistent = true; }
    public boolean method_17326() { return method_5765() || persistent; }
    public boolean method_5974(double distanceSquared) { return true; }
    public boolean method_5987() { return aiDisabled; }
    public void method_5977(boolean aiDisabled) { this.aiDisabled = aiDisabled; }
    public boolean method_5931(class_1657 player) { return !(this instanceof class_1569); }
    public void method_5946(class_1304 slot, float chance) { dropChances.put(slot, chance); }

    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData, class_2487 entityNbt) { return entityData; }

    @Override public class_1269 method_5688(class_1657 player, class_1268 hand) {
        return method_5805() ? method_5992(player, hand) : class_1269.field_5811;
    }
    protected class_1269 method_5992(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    protected class_3414 method_5994() { return null; }
    public int method_5970() { return 80; }

    /**
     * Despawning (checkDespawn), once a tick from the world: on peaceful a mob barred from it goes; a persistent or
     * riding one never does. Else only the nearest player of this world counts (none: nothing despawns): beyond the
     * spawn group's immediate range the mob goes at once, and beyond its start range, after 600 ticks without a
     * player near, a 1 in 800 chance each tick.
     */
    @Override public void method_5982() {
        if (method_37908().method_8407() == class_1267.field_5801 && isDisallowedInPeaceful()) { method_31472(); return; }
        if (method_5947() || method_17326()) { field_6278 = 0; return; }
        class_1657 near = method_37908().method_18460(this, -1.0);
        if (near == null) return;
        double d = near.method_5858(this);
        int immediate = method_5864().getSpawnGroup().immediateDespawnRange, start = method_5864().getSpawnGroup().despawnStartRange;
        if (d > (double) immediate * immediate && method_5974(d)) method_31472();
        if (field_6278 > 600 && field_5974.method_43048(800) == 0 && d > (double) start * start && method_5974(d)) method_31472();
        else if (d < (double) start * start) field_6278 = 0;
    }

    protected boolean isDisallowedInPeaceful() { return false; }

    @Override public void method_5670() {
        super.method_5670();
        if (method_5805() && field_5974.method_43048(1000) < ambientSoundChance++) {
            ambientSoundChance = -method_5970();
            class_3414 sound = method_5994();
            if (sound != null) method_5783(sound, 1f, method_6017());
        }
    }

    /** Goals and targets run on every other tick; on the others only the goals that run every tick. */
    @Override protected void tickNewAi() {
        if (aiDisabled) return;
        field_6278++;
        visibilityCache.clear();
        if ((field_6012 + method_5628()) % 2 == 0 && field_6012 > 1) {
            field_6185.tick();
            field_6201.tick();
        } else {
            field_6185.tickGoals(false);
            field_6201.tickGoals(false);
        }
        navigation.tick();
        method_5958();
        moveControl.tick();
        lookControl.tick();
    }
    protected void method_5958() { }

    @Override protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("PersistenceRequired", persistent);
        if (aiDisabled) nbt.method_10556("NoAI", true);
    }

    @Override protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        persistent = nbt.method_10577("PersistenceRequired");
        aiDisabled = nbt.method_10577("NoAI");
    }
}
