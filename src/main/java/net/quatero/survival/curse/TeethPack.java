/*
 * A pack-hunting curse mob grouped by a shared pack UUID and a slot index. Membership is set by
 * spawnPack, by method_5943 for one spawn reason (which also spawns two siblings), by group() for
 * a given list, or by join() on later ticks for a tooth still without a pack. pack and slot are
 * saved in NBT. mates() gathers living members within 48 blocks, and rally() points them at a foe.
 * rally() runs every 5 ticks from the tick to share the current target with idle mates, and after
 * damage to turn everyone on the attacker.
 */
package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1266;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Зубастая стая: держится тройками с общим UUID, нападение на одного
 * поднимает остальных.
 */
public class TeethPack extends CurseEntity {

    /**
     * Looping clips cover movement and stun; bite and death play once and hold their last frame.
     */
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.teeth_pack.idle");
    static final RawAnimation RUN_A = RawAnimation.begin().thenLoop("animation.teeth_pack.run");
    static final RawAnimation CHARGE_A = RawAnimation.begin().thenLoop("animation.teeth_pack.charge");
    static final RawAnimation BITE_A = RawAnimation.begin().thenPlayAndHold("animation.teeth_pack.bite");
    static final RawAnimation STUN_A = RawAnimation.begin().thenLoop("animation.teeth_pack.stun");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.teeth_pack.death");

    /** Полный размер стаи. */
    public static final int PACK_SIZE = 3;

    /** Общий UUID стаи; null — пока ни к какой не примкнула. */
    @Nullable
    private UUID pack;
    /**
     * The member's index in its pack. Every grouping path assigns it and it is saved to NBT.
     */
    private int slot;
    /**
     * Ticks left before the next bite, counted down in fight.
     */
    private int cooldown;
    /** Сколько раз эту зубную позвали другие из стаи. */
    public int rallied;

    public TeethPack(class_1299<? extends TeethPack> type, class_1937 world) {
        super(type, world);
        var c = cfg().teeth;
        applyStats(c.hp, c.speed, c.armor, c.xp);
    }

    public static class_5132.class_5133 attributes() {
        var c = cfg().teeth;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, c.hp)
                .method_26868(class_5134.field_23719, c.speed)
                .method_26868(class_5134.field_23721, c.bite)
                .method_26868(class_5134.field_23724, c.armor)
                .method_26868(class_5134.field_23717, 24);
    }

    @Nullable
    public UUID pack() {
        return pack;
    }

    /** Спавнит стаю из {@code n} зубов кругом вокруг {@code pos}, сразу по слотам. */
    public static List<TeethPack> spawnPack(class_3218 world, class_243 pos,
                                            int n, float yaw) {
        // The whole batch shares one fresh UUID. Members are placed 0.9 blocks from pos at angle
        // yaw + i·2π/n, so n = 3 spaces them 120° apart. An entity that fails to create is
        // skipped, so slots can have gaps.
        var id = UUID.randomUUID();
        var out = new ArrayList<TeethPack>();
        for (int i = 0; i < n; i++) {
            var t = Curses.TEETH_PACK.method_5883(world);
            if (t == null) continue;
            double a = Math.toRadians(yaw) + i * Math.PI * 2 / Math.max(1, n);
            t.method_5808(pos.field_1352 + Math.cos(a) * 0.9, pos.field_1351,
                    pos.field_1350 + Math.sin(a) * 0.9, yaw, 0f);
            t.pack = id;
            t.slot = i;
            world.method_8649(t);
            out.add(t);
        }
        return out;
    }

    @Override
    @Nullable
    public class_1315 method_5943(
            class_5425 world, class_1266 difficulty,
            class_3730 reason, @Nullable class_1315 data,
            @Nullable class_2487 nbt) {
        var result = super.method_5943(world, difficulty, reason, data, nbt);
        // Одиночный зуб при таком спавне сам достраивает стаю до полной.
        if (reason == class_3730.field_16465 && pack == null) {
            pack = UUID.randomUUID();
            slot = 0;
            var level = world.method_8410();
            for (int i = 1; i < PACK_SIZE; i++) {
                var sibling = Curses.TEETH_PACK.method_5883(level);
                if (sibling != null) {
                    // The siblings sit at 120° and 240° around this tooth, 0.9 blocks out.
                    double a = i * Math.PI * 2 / PACK_SIZE;
                    sibling.method_5808(method_23317() + Math.cos(a) * 0.9, method_23318(),
                            method_23321() + Math.sin(a) * 0.9, method_36454(), 0f);
                    sibling.pack = pack;
                    sibling.slot = i;
                    // Siblings already have a pack and are initialized with a different reason, so
                    // they don't spawn siblings of their own.
                    sibling.method_5943(world, difficulty, class_3730.field_16471, null, null);
                    level.method_8649(sibling);
                }
            }
        }
        return result;
    }

    /** Объединяет переданных зубов в одну стаю. */
    static void group(List<? extends CurseEntity> entities) {
        // Non-teeth in the list are skipped without using a slot, so the teeth get consecutive
        // slots from 0.
        var id = UUID.randomUUID();
        int i = 0;
        for (var e : entities) {
            if (e instanceof TeethPack t) {
                t.pack = id;
                t.slot = i++;
            }
        }
    }

    /** Живые члены стаи в радиусе 48 блоков, включая себя, в порядке UUID. */
    public List<TeethPack> mates() {
        // Without a pack the result is just this entity, even if it is dead.
        if (pack == null) return List.<TeethPack>of(this);
        var id = pack;
        var out = new ArrayList<>(method_37908()
                .method_8390(TeethPack.class, method_5829().method_1014(48),
                        t -> id.equals(t.pack) && t.method_5805() && !t.method_31481()));
        if (!out.contains(this) && method_5805()) out.add(this);
        // Sorting by entity UUID gives every member the same order.
        out.sort(Comparator.comparing(class_1297::method_5667));
        return out;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // Без стаи — примкнуть к соседней или основать свою.
        if (pack == null && field_6012 > 1) join();
        var target = method_5968();
        // Раз в 5 тиков зовёт стаю на свою цель.
        if (!owned() && target != null && target.method_5805() && field_6012 % 5 == 0) {
            rally(target, true);
        }
    }

    /** Примыкает к неполной стае в радиусе 10 блоков, иначе заводит новую. */
    private void join() {
        // Checks nearby teeth that have a pack and takes the first whose pack, counted by mates(),
        // is below PACK_SIZE; the new slot equals the current member count.
        for (var mate : method_37908().method_8390(TeethPack.class,
                method_5829().method_1014(10),
                t -> t != this && t.pack != null && t.method_5805())) {
            var tri = mate.mates();
            if (tri.size() < PACK_SIZE) {
                pack = mate.pack;
                slot = tri.size();
                return;
            }
        }
        pack = UUID.randomUUID(); // рядом только полные стаи или никого — новая стая
        slot = 0;
    }

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        boolean result = super.method_5643(src, amount);
        // A rally follows a hit only if it did damage, this tooth survived, it runs on the server,
        // and the source is a living attacker other than itself that this tooth may target.
        if (result && method_5805() && !method_37908().field_9236 && !owned()
                && src.method_5529() instanceof class_1309 attacker
                && attacker != this && method_18395(attacker)) {
            // Обидчика — всей стае.
            rally(attacker, false);
        }
        return result;
    }

    /**
     * Натравливает всю стаю (включая себя) на {@code foe}.
     *
     * @param idleOnly не трогать тех, кто уже дерётся с живой целью
     */
    public void rally(class_1309 foe, boolean idleOnly) {
        // rose records whether any mate had no target before this call, so the howl plays at most
        // once per call, from the rallying tooth.
        boolean rose = false;
        for (var mate : mates()) {
            if (mate.owned() || !mate.method_18395(foe)) continue;
            var cur = mate.method_5968();
            if (idleOnly && cur != null && cur.method_5805()) continue;
            if (cur == foe) continue;
            rose |= mate.method_5968() == null;
            mate.method_5980(foe);
            // rallied counts only the calls that moved another tooth, never the tooth that
            // rallied.
            if (mate != this) mate.rallied++;
        }
        if (rose) method_5783(Curses.S_TEETH_HOWL, 1f, method_6017());
    }

    @Override
    protected void fight(class_1309 target) {
        var c = cfg().teeth;
        int t = phaseTicks();
        if (cooldown > 0) cooldown--;
        // After a bite it stands still for 5 ticks before chasing again.
        if (phase() == BITE) {
            method_5942().method_6340();
            if (t >= 5) setPhase(STALK);
            return;
        }
        if (phase() != STALK) setPhase(STALK);
        method_5988().method_6226(target, 30f, 30f);
        // Repaths every 3 ticks at runSpeed.
        if (t % 3 == 0) method_5942().method_6335(target, c.runSpeed);
        // Bites only when touching the target within 0.3 and the cooldown has run out; unlike the
        // claw counter in SpiderLegs, bites are not counted.
        if (cooldown <= 0 && touching(target, 0.3)) {
            cooldown = c.biteCooldown;
            strike(target, c.bite, 0.4);
            setPhase(BITE);
        }
    }

    @Override
    protected byte afterStun() {
        return STALK;
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // pack is written only when set, so a packless tooth loads with null and later gets one
        // through join().
        if (pack != null) tag.method_25927("Pack", pack);
        tag.method_10569("Slot", slot);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        pack = tag.method_25928("Pack") ? tag.method_25926("Pack") : null;
        // A save without Slot loads as slot 0.
        slot = tag.method_10550("Slot");
    }

    @Override
    @Nullable
    protected class_3414 phaseSound(byte from, byte to) {
        return to == BITE ? Curses.S_BITE : null;
    }

    @Nullable
    protected class_3414 method_5994() {
        return Curses.S_TEETH_IDLE;
    }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        return switch (phase) {
            case BITE -> BITE_A;
            // In STALK the moving clip is the charge clip rather than the run clip.
            case STALK -> moving ? CHARGE_A : IDLE_A;
            case STUN -> STUN_A;
            default -> moving ? RUN_A : IDLE_A;
        };
    }

    @Override
    protected RawAnimation death() {
        return DEATH_A;
    }
}
