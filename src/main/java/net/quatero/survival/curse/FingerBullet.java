package net.quatero.survival.curse;

import net.quatero.Net;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/** Finger-beam slug: straight-line shot that bursts on a block or entity hit, or when its life runs out. */
public class FingerBullet extends class_1682 {

  private int life;
  public class_243 burstAt;
  public int hits;

  public FingerBullet(class_1299<? extends FingerBullet> type, class_1937 world) { super(type, world); }

  /** Spawn a slug travelling {@code dir} from {@code origin}; returns it, or null if it couldn't be created. */
  public static FingerBullet shoot(class_3218 w, FingerBearer owner, class_243 origin, class_243 dir) {
    // Creation can fail. Callers must handle the null return.
    FingerBullet b = Curses.FINGER_BULLET.method_5883(w);
    if (b == null) return null;
    CurseConfig.Finger f = Curses.CONFIG.finger;
    b.method_7432(owner);
    // Stored so every tick re-normalizes to this speed.
    b.speedV = f.blastSpeed;
    b.method_5808(origin.field_1352, origin.field_1351, origin.field_1350, owner.method_36454(), 0);
    b.method_18799(dir.method_1029().method_1021(f.blastSpeed));
    w.method_8649(b);
    return b;
  }

  /**
   * Default used only when a slug isn't launched through shoot.
   */
  private float speedV = 1.2F;

  @Override protected void method_5693() { }
  /**
   * Zero gravity keeps the path straight.
   */
  @Override protected float method_7490() { return 0.0F; }

  @Override public void method_5773() {
    super.method_5773();
    // super.method_5773 may have already removed it this tick.
    if (method_31481()) return;
    class_243 v = method_18798();
    // Velocity is reset to speedV every tick, so the slug never slows. Near-zero velocity is
    // skipped to avoid normalizing zero.
    if (v.method_1027() > 1.0e-6) method_18799(v.method_1029().method_1021(speedV));
    if (method_37908().field_9236) return;
    // Server-side lifetime: never less than 4 ticks whatever blastLife says. On expiry it bursts
    // where it is.
    if (++life > Math.max(4, Curses.CONFIG.finger.blastLife)) burst(method_19538());
  }

  /** Owning launcher, if any — drives friendly-fire rules + hit credit. */
  private FingerBearer bearer() {
    return method_24921() instanceof FingerBearer b ? b : null;
  }

  /** Never strikes anything on its launcher's side; unowned slugs spare curse entities. */
  @Override protected boolean method_26958(class_1297 e) {
    if (!super.method_26958(e) || !(e instanceof class_1309 le) || !le.method_5805()) return false;
    FingerBearer b = bearer();
    return b != null ? b.foeOf(le) : !(e instanceof CurseEntity);
  }

  @Override protected void method_7454(class_3966 r) { if (!method_37908().field_9236) burst(r.method_17784()); }

  @Override protected void method_24920(class_3965 r) {
    super.method_24920(r);
    // Hit point nudged 0.1 out along the struck face, so the blast centre sits outside the block.
    if (!method_37908().field_9236) burst(r.method_17784().method_1019(class_243.method_24954(r.method_17780().method_10163()).method_1021(0.1)));
  }

  void burst(class_243 at) {
    // Guards against a second burst when a hit and the lifetime expiry fall on one tick. The first
    // burst removes it.
    if (method_31481() || !(method_37908() instanceof class_3218 w)) return;
    CurseConfig.Finger f = Curses.CONFIG.finger;
    FingerBearer b = bearer();
    double rad = f.blastRadius;
    this.burstAt = at;
    class_1282 ds = FingerBearer.blast(w, this, b);
    // The box query is inflated by rad + 1. The exact cut follows below.
    for (class_1309 le : w.method_8390(class_1309.class, new class_238(at, at).method_1014(rad + 1.0),
        class_1309::method_5805)) {
      // Measured from the target's box centre with half its width added: rad 3, width 0.6 reaches
      // 3.3.
      if (le.method_5829().method_1005().method_1022(at) > rad + le.method_17681() / 2.0f) continue;
      // the launcher's side is spared; an unowned slug spares curse entities.
      if (b != null ? !b.foeOf(le) : le instanceof CurseEntity) continue;
      // Creative/spectator players are never touched by the blast.
      if (le instanceof class_1657 pl && (pl.method_7337() || pl.method_7325())) continue;
      // Counted only when damage actually lands.
      if (le.method_5643(ds, f.blastDamage)) {
        hits++;                                   // the shot connected
        if (b != null) b.blastHits++;             // …and the launcher books it
      }
    }
    // Pitch varies 0.95–1.05.
    w.method_43128(null, at.field_1352, at.field_1351, at.field_1350, Curses.S_FINGER_BULLET_HIT, class_3419.field_15251, 1.4f, 0.95f + field_5974.method_43057() * 0.1f);
    boolean owned = b != null && b.owned();
    sendBlast(at, (float) rad, (byte) (owned ? 1 : 0));
    method_31472();
  }

  /** Tell nearby clients to show a blast at {@code at}; mode 0 = unowned burst, 1 = owned burst, 2 = pop. */
  private void sendBlast(class_243 at, float rad, byte mode) {
    // Field order must match the client reader: byte FINGER_BULLET_HIT, x, y, z doubles, radius float, mode byte.
    Net.around(this, CurseNet.FINGER, b -> {
      b.writeByte(CurseNet.FINGER_BULLET_HIT);
      b.writeDouble(at.field_1352);
      b.writeDouble(at.field_1351);
      b.writeDouble(at.field_1350);
      b.writeFloat(rad);
      b.writeByte(mode);
    });
  }

  /**
   * Lets it be struck, so the pop path in method_5643 can run.
   */
  @Override public boolean method_5863() { return true; }
  @Override public boolean method_5643(class_1282 s, float a) {
    if (method_37908().field_9236 || method_31481()) return false;
    // Any attacker other than the owner or a curse entity on its side pops the slug.
    class_1297 atk = s.method_5529();
    // No attacker source (environmental damage), its owner, or a curse sharing its owner leaves it
    // flying.
    if (atk == null || atk == method_24921() || (atk instanceof CurseEntity c && c.sameOwner(method_24921()))) return false;
    // A popped slug fizzles out instead of bursting.
    popped = true;
    class_243 at = method_19538();
    method_37908().method_43128(null, at.field_1352, at.field_1351, at.field_1350, Curses.S_FINGER_BULLET_HIT, class_3419.field_15251, 0.7f, 1.6f);
    sendBlast(at, 0.6f, (byte) 2);
    method_31472();
    return true;
  }

  /** Set on a harmless pop. */
  public boolean popped;
  /** Renders out to 96 blocks. */
  @Override public boolean method_5640(double distance) { return distance < 96.0 * 96.0; }
}
