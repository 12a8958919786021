/*
 * Runs a short-lived swarm entity that keeps its mode, fish count and the network ids of its
 * target and owner in synced data, and moves itself by hand each tick. Each server tick first
 * finds the owner again from its UUID, then acts by mode. FLY steers toward the target, and
 * switches to HELD when a ward check passes or to LATCH once close enough. LATCH pins the swarm to
 * the target and bites at intervals, each landed bite spending one fish, while HELD slows to a
 * stop until a timeout. Incoming damage removes fish, and running out of fish, owner, target or
 * time always ends in scatter, which removes the entity once.
 */
package net.quatero.technique.dagon;

import java.util.UUID;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A swarm of biting fish. It flies at its target, latches on and bites until it runs out of fish, times out or is swatted apart. */
public class SwarmEntity extends class_1297 implements GeoEntity {
  /**
   * Mode values kept in the synced STATE byte; the tick switch handles exactly these three.
   */
  public static final byte FLY = 0, LATCH = 1, HELD = 2;

  private static final class_2940<Byte> STATE = class_2945.method_12791(SwarmEntity.class, class_2943.field_13319);
  private static final class_2940<Integer> FISH = class_2945.method_12791(SwarmEntity.class, class_2943.field_13327);
  /**
   * TARGET and OWNER hold entity network ids, with -1 meaning none, so the client can look up the
   * target without a UUID.
   */
  private static final class_2940<Integer> TARGET = class_2945.method_12791(SwarmEntity.class, class_2943.field_13327);
  private static final class_2940<Integer> OWNER = class_2945.method_12791(SwarmEntity.class, class_2943.field_13327);

  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
  /**
   * ownerUuid is the lasting link and owner is a cached lookup refreshed each tick when it is
   * missing or removed. A swarm built by the world-only constructor keeps ownerUuid null, so its
   * tick does nothing.
   */
  private @Nullable UUID ownerUuid;
  private @Nullable class_1309 owner, target;
  /**
   * Unit heading; speed is in blocks per tick and grows while flying.
   */
  private class_243 dir = new class_243(0, 0, 1);
  private double speed = 0.25;
  /**
   * life counts server ticks once an owner exists; latchT counts ticks spent latched and biteT
   * counts ticks since the last bite attempt.
   */
  private int life, latchT, biteT;
  private boolean gone;
  /** Counters shared by all swarms. */
  public static int bitesTotal, swatTotal, missed, latched;
  public int bites;

  public SwarmEntity(class_1299<?> type, class_1937 world) {
    super(type, world);
    field_5960 = true;
    method_5875(true);
  }

  /**
   * dir is normalized before scaling, so the starting velocity is 0.25 blocks per tick whatever
   * its length. Yaw is atan2(-x, z) in degrees, so (0,0,1) gives 0 and (1,0,0) gives -90.
   */
  public SwarmEntity(class_1937 world, class_1309 owner, class_243 pos, class_243 dir, @Nullable class_1309 target) {
    this(DagonModule.SWARM, world);
    this.owner = owner;
    ownerUuid = owner.method_5667();
    this.target = target;
    this.dir = dir.method_1029();
    method_33574(pos);
    method_18799(this.dir.method_1021(speed));
    method_36456((float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350)));
    field_6011.method_12778(TARGET, target == null ? -1 : target.method_5628());
    field_6011.method_12778(OWNER, owner.method_5628());
    field_6011.method_12778(FISH, cfg().swarmCount);
  }

  static TideConfig cfg() {
    return DagonModule.CONFIG;
  }

  @Override
  protected void method_5693() {
    // Registration defaults; the full constructor then replaces FISH with swarmCount.
    field_6011.method_12784(STATE, FLY);
    field_6011.method_12784(FISH, 12);
    field_6011.method_12784(TARGET, -1);
    field_6011.method_12784(OWNER, -1);
  }

  public byte state() {
    return field_6011.method_12789(STATE);
  }

  public int fish() {
    return field_6011.method_12789(FISH);
  }

  public int targetId() {
    return field_6011.method_12789(TARGET);
  }

  public int ownerId() {
    return field_6011.method_12789(OWNER);
  }

  public boolean held() {
    return state() == HELD;
  }

  public boolean latched() {
    return state() == LATCH;
  }

  public @Nullable class_1309 owner() {
    return owner;
  }

  public @Nullable UUID ownerUuid() {
    return ownerUuid;
  }

  public int life() {
    return life;
  }

  public void setFish(int n) {
    // Clamped at zero; zero fish makes the next server tick scatter the swarm.
    field_6011.method_12778(FISH, Math.max(0, n));
  }

  @Override
  public void method_5773() {
    super.method_5773();
    // The client only copies a latched swarm onto its target's box centre, found through the
    // synced TARGET id.
    if (method_37908().field_9236) {
      if (state() == LATCH && method_37908().method_8469(targetId()) instanceof class_1309 t) {
        method_33574(t.method_5829().method_1005());
      }
      return;
    }
    if (ownerUuid == null) return;
    if (owner == null || owner.method_31481()) {
      owner = ownerUuid != null && method_37908() instanceof class_3218 sw
          && sw.method_14190(ownerUuid) instanceof class_1309 le ? le : null;
    }
    // A missing owner is allowed while field_6012 is at most 2; after that the swarm scatters.
    if (owner == null && ownerUuid != null && field_6012 > 2) {
      scatter();
      return;
    }
    life++;
    if (fish() <= 0) {
      scatter();
      return;
    }
    switch (state()) {
      case FLY -> fly();
      case LATCH -> latch();
      case HELD -> {
        // HELD velocity decays by 0.7 each tick, e.g. 0.05, 0.035, 0.0245, and the swarm stays 20
        // ticks past swarmLife.
        method_18799(method_18798().method_1021(0.7));
        method_33574(method_19538().method_1019(method_18798()));
        if (life > cfg().swarmLife + 20) scatter();
      }
    }
  }

  private void fly() {
    // A dead, removed or other-world target is dropped, and the swarm flies straight until
    // swarmLife runs out.
    if (target != null && (!target.method_5805() || target.method_31481() || target.method_37908() != method_37908())) target = null;
    if (life > cfg().swarmLife) {
      scatter();
      return;
    }
    // With a cap of 0.6 the speed goes 0.33, 0.41, 0.49, 0.57, then 0.6.
    speed = Math.min(cfg().swarmSpeed, speed + 0.08);
    if (target != null) {
      var to = target.method_5829().method_1005().method_1020(method_19538());
      double d = to.method_1033();
      if (d > 0.0001) dir = turn(dir, to.method_1029(), Math.toRadians(cfg().swarmTurn));
      // Within 1.6 blocks, unless the infinity flag is on, a warded target stops the swarm in
      // HELD, drifting at 0.05.
      if (d < 1.6 && !TideBreak.on("infinity")
          && Techniques.wards(target, TideDamage.source(method_37908(), TideDamage.BITE, this, owner, null))) {
        field_6011.method_12778(STATE, HELD);
        method_18799(dir.method_1021(0.05));
        return;
      }
      // Latch range grows with target width: a target 0.6 wide is latched under 1.2 blocks. A
      // dodging target only adds to missed, and the flight goes on.
      if (d < 0.9 + target.method_17681() * 0.5) {
        if (TideDamage.dodging(target)) missed++;
        else {
          startLatch();
          return;
        }
      }
    }
    var step = dir.method_1021(speed);
    var next = method_19538().method_1019(step);
    var hit = method_37908().method_17742(new class_3959(method_19538(), next, class_3959.class_3960.field_17558,
        class_3959.class_242.field_1348, this));
    if (hit.method_17783() == class_239.class_240.field_1332) {
      // slide along the face that was hit
      var n = class_243.method_24954(hit.method_17780().method_10163());
      // Removes the part of the step along the face normal: (0.3,0,0.4) against (1,0,0) becomes
      // (0,0,0.4).
      step = step.method_1020(n.method_1021(step.method_1026(n)));
      // A step straight into the face leaves nothing, so the heading reverses instead of
      // normalizing a zero vector.
      dir = step.method_1027() > 1.0E-6 ? step.method_1029() : dir.method_1021(-1);
      next = method_19538().method_1019(step);
    }
    method_18799(step);
    method_33574(next);
    method_36456((float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350)));
    // Pitch is minus asin of the heading's y; the clamp keeps rounding inside asin's domain.
    method_36457((float) -Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1))));
  }

  /**
   * Turns unit heading from toward to by at most maxRad. Past the limit it blends the two with
   * weight k = maxRad / angle and renormalizes, e.g. a 90 degree gap with a 10 degree cap gives k
   * = 1/9.
   */
  static class_243 turn(class_243 from, class_243 to, double maxRad) {
    double a = Math.acos(class_3532.method_15350(from.method_1026(to), -1, 1));
    if (a <= maxRad || a < 1.0E-5) return to;
    double k = maxRad / a;
    return from.method_1021(1 - k).method_1019(to.method_1021(k)).method_1029();
  }

  /**
   * Resets both timers, stops motion and syncs TARGET again so the client can follow the target.
   */
  private void startLatch() {
    field_6011.method_12778(STATE, LATCH);
    latched++;
    latchT = 0;
    biteT = 0;
    method_18799(class_243.field_1353);
    if (target != null) field_6011.method_12778(TARGET, target.method_5628());
  }

  private void latch() {
    // Losing the target while latched scatters the swarm instead of returning it to FLY.
    if (target == null || !target.method_5805() || target.method_31481() || target.method_37908() != method_37908()) {
      scatter();
      return;
    }
    method_33574(target.method_5829().method_1005());
    latchT++;
    // Checked before biting, so with swarmLatch 40 the last bite chance falls on tick 40.
    if (latchT > cfg().swarmLatch) {
      scatter();
      return;
    }
    biteT++;
    // Interval is 4 ticks under the bite flag, otherwise swarmBiteEvery, floored at 1 so a zero
    // setting bites every tick.
    if (biteT < Math.max(1, TideBreak.on("bite") ? 4 : cfg().swarmBiteEvery)) return;
    biteT = 0;
    if (TideDamage.dodging(target) && !TideBreak.on("dodge")) {
      missed++;
      return;
    }
    // Only a bite that TideDamage.hurt reports as landed spends a fish, counts and sends effects
    // to clients within 48 blocks.
    if (TideDamage.hurt(owner, target, TideDamage.BITE, cfg().swarmBite, this, null, false)) {
      bites++;
      bitesTotal++;
      var st = owner == null ? null : TideTechnique.peek(owner);
      if (st != null) st.bites++;
      field_6011.method_12778(FISH, fish() - 1);
      var bp = target.method_5829().method_1005();
      TideNet.near((class_3218) method_37908(), bp, 48, TideNet.FX_SWARM, method_5628(), b -> {
        b.writeByte(TideNet.SWARM_BITE);
        TideNet.pos(b, bp);
      });
      method_37908().method_43128(null, bp.field_1352, bp.field_1351, bp.field_1350, TideSounds.BITE, class_3419.field_15248, 0.7F,
          0.9F + field_5974.method_43057() * 0.3F);
    }
  }

  /** Disperse into nothing. */
  public void scatter() {
    // The gone flag lets scatter run once even when several paths reach it.
    if (gone || method_37908().field_9236) return;
    gone = true;
    var p = method_19538();
    TideNet.near((class_3218) method_37908(), p, 48, TideNet.FX_SWARM, method_5628(), b -> {
      b.writeByte(TideNet.SWARM_GONE);
      TideNet.pos(b, p);
    });
    method_31472();
  }

  @Override
  public boolean method_5643(class_1282 source, float amount) {
    // The owner and crabs whose method_6139 matches ownerUuid cannot hurt the swarm.
    if (method_37908().field_9236 || gone || method_5679(source)) return false;
    var attacker = source.method_5529();
    if (attacker != null && ownerUuid != null && ownerUuid.equals(attacker.method_5667())) return false;
    if (attacker instanceof CrabEntity c && ownerUuid != null && ownerUuid.equals(c.method_6139())) return false;
    int hits;
    // Fish lost: a source tagged field_42247 kills 2 at 4 or more damage, else 1; a direct hit by
    // a living attacker whose method_6047 item is a class_1829 uses swarmSweep; anything else uses
    // swarmSwat.
    if (source.method_48789(class_8103.field_42247)) hits = amount >= 4 ? 2 : 1;
    else if (attacker instanceof class_1309 la && source.method_5526() == la && la.method_6047().method_7909() instanceof class_1829)
      hits = cfg().swarmSweep;
    else hits = cfg().swarmSwat;
    if (TideBreak.on("swat")) hits = 0;
    int old = fish();
    int left = Math.max(0, old - hits);
    // lost is what was really removed: 3 hits on 2 fish reports 2.
    int lost = old - left;
    swatTotal += lost;
    field_6011.method_12778(FISH, left);
    var p = method_19538();
    TideNet.near((class_3218) method_37908(), p, 48, TideNet.FX_SWARM, method_5628(), b -> {
      b.writeByte(TideNet.SWARM_SWAT);
      TideNet.pos(b, p);
      b.method_10804(lost);
    });
    method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350, TideSounds.SWAT, class_3419.field_15248, 0.8F,
        1.0F + field_5974.method_43057() * 0.2F);
    if (left <= 0) scatter();
    return true;
  }

  @Override
  public boolean method_5863() {
    return !method_31481() && !gone;
  }

  @Override
  public boolean method_5732() {
    return !gone;
  }

  @Override
  public boolean method_5810() {
    return false;
  }

  @Override
  public boolean method_5640(double distance) {
    // Compared with 96 squared, so 96 blocks is the limit.
    return distance < 96 * 96;
  }

  @Override
  public class_2596<class_2602> method_18002() {
    return new class_2604(this);
  }

  /**
   * Nothing is saved, so a reloaded swarm has no owner UUID and stays idle.
   */
  @Override
  protected void method_5749(class_2487 nbt) {}

  @Override
  protected void method_5652(class_2487 nbt) {}

  @Override
  public boolean method_31746() {
    return false;
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return cache;
  }
}
