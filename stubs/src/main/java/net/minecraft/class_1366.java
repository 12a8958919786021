// Stand-in for Minecraft's MeleeAttackGoal (net.minecraft.entity.ai.goal.MeleeAttackGoal), for the start example's zombie: walks to the mob's target and strikes it through tryAttack when in reach.
package net.minecraft;

import java.util.EnumSet;

public class class_1366 extends class_1352 {
    protected final class_1314 mob;
    private final double speed;
    private final boolean pauseWhenMobIdle;
    private int updateCountdownTicks, cooldown;
    private long lastUpdateTime;
    private double targetX, targetY, targetZ;

    public class_1366(class_1314 mob, double speed, boolean pauseWhenMobIdle) {
        this.mob = mob;
        this.speed = speed;
        this.pauseWhenMobIdle = pauseWhenMobIdle;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /** At most once a second: a living target that the mob can set out for or already reaches. */
    @Override public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now - lastUpdateTime < 20L) return false;
        lastUpdateTime = now;
        class_1309 target = mob.method_5968();
        if (target == null || !target.method_5805()) return false;
        return mob.method_5942().method_6335(target, speed) || reach(target) >= mob.method_5858(target);
    }

    @Override public boolean method_6266() {
        class_1309 target = mob.method_5968();
        if (target == null || !target.method_5805()) return false;
        if (!pauseWhenMobIdle) return !mob.method_5942().method_6357();
        return !(target instanceof class_1657 p) || !p.method_7325() && !p.method_7337();
    }

    @Override public void method_6269() {
        mob.method_5942().method_6335(mob.method_5968(), speed);
        updateCountdownTicks = 0;
        cooldown = 0;
    }

    @Override public void method_6270() {
        if (mob.method_5968() instanceof class_1657 p && (p.method_7325() || p.method_7337())) mob.method_5980(null);
        mob.method_5942().method_6340();
    }

    @Override public boolean method_38846() { return true; }

    /** Looks at the target, sets out for it again every 4 to 10 ticks (later when far, or when no way), and strikes once the cooldown is over. */
    @Override public void method_6268() {
        class_1309 target = mob.method_5968();
        if (target == null) return;
        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        double d = mob.method_5858(target);
        updateCountdownTicks = Math.max(updateCountdownTicks - 1, 0);
        if ((pauseWhenMobIdle || mob.method_5985().method_6369(target)) && updateCountdownTicks <= 0
                && (targetX == 0.0 && targetY == 0.0 && targetZ == 0.0 || target.method_5649(targetX, targetY, targetZ) >= 1.0 || mob.method_6051().method_43057() < 0.05F)) {
            targetX = target.method_23317();
            targetY = target.method_23318();
            targetZ = target.method_23321();
            updateCountdownTicks = 4 + mob.method_6051().method_43048(7);
            if (d > 1024.0) updateCountdownTicks += 10;
            else if (d > 256.0) updateCountdownTicks += 5;
            if (!mob.method_5942().method_6335(target, speed)) updateCountdownTicks += 15;
        }
        cooldown = Math.max(cooldown - 1, 0);
        if (d <= reach(target) && cooldown <= 0) {
            cooldown = 20;
            mob.method_6104(class_1268.field_5808);
            mob.method_6121(target);
        }
    }

    /** The squared reach: twice the mob's width, squared, and the target's width. */
    protected double reach(class_1309 target) {
        return mob.method_17681() * 2.0F * (mob.method_17681() * 2.0F) + target.method_17681();
    }
}
