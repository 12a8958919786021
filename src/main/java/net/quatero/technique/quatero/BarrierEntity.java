package net.quatero.technique.quatero;

import net.quatero.domain.DomainAnchor;
import net.quatero.domain.DomainManager;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

/**
 * Domain shell entity. Life-stage machine:
 * FORMING (0) -> ACTIVE (1) -> SHATTER (2) -> DISSOLVE (3).
 */
public class BarrierEntity extends DomainAnchor {
  /**
   * The order of these values matters: tick treats state() <= ACTIVE as FORMING or ACTIVE.
   */
  public static final int FORMING = 0, ACTIVE = 1, SHATTER = 2, DISSOLVE = 3;

  /** Synced to clients. */
  private static final class_2940<Float> RADIUS = class_2945.method_12791(BarrierEntity.class,
    class_2943.field_13320);
  private static final class_2940<Integer> STATE = class_2945.method_12791(BarrierEntity.class,
    class_2943.field_13327);

  public int stateAge; // ticks in the current state
  /** Read from NBT "Debug"; the ownership check waits until this entity age. */
  private int debugUntil;

  public BarrierEntity(class_1299<?> type, class_1937 world) {
    super(type, world);
    field_5960 = true;
    method_5875(true);
  }

  @Override protected void initAnchorData() {
    field_6011.method_12784(RADIUS, 14f);
    field_6011.method_12784(STATE, FORMING);
  }

  @Override
  public float radius() {
    return field_6011.method_12789(RADIUS);
  }

  public void setRadius(float r) {
    field_6011.method_12778(RADIUS, r);
  }

  public int state() {
    return field_6011.method_12789(STATE);
  }

  /** A merged shell only accepts DISSOLVE. */
  public void setState(int s) {
    // Once merged, a shell can only move to DISSOLVE. Every other state change is dropped.
    if (merged && s != DISSOLVE) return;
    field_6011.method_12778(STATE, s);
    // The server resets stateAge here. Clients reset it in method_5674 when STATE syncs, so both
    // sides count from the change.
    stateAge = 0;
  }

  @Override public int look() { // 0 normal, 1 shatter, 2 dissolve
    int s = state();
    return s == SHATTER ? 1 : s == DISSOLVE ? 2 : 0;
  }

  @Override public int lookAge() { return stateAge; }
  @Override protected void toCollapse() { setState(DISSOLVE); }
  @Override protected void toShatter() { setState(SHATTER); }

  @Override
  public void method_5674(class_2940<?> data) {
    super.method_5674(data);
    if (STATE.equals(data)) stateAge = 0;
  }

  @Override
  public void method_5773() {
    super.method_5773();
    // This counts on both sides, before the client return, so lookAge advances on clients too.
    stateAge++;
    if (method_37908().field_9236) return;
    if (state() == FORMING && stateAge >= 4) setState(ACTIVE);
    // Shatter plays ~2 s; dissolve ~1 s. Then the entity is removed.
    if (state() == SHATTER && stateAge > 40 || state() == DISSOLVE && stateAge > 20) method_31472();
    // After a grace period, a live shell whose domain no longer owns it dissolves.
    if (state() <= ACTIVE && field_6012 > Math.max(20, debugUntil) && !DomainManager.ownsAnchor(this)) {
      // The grace period is the later of entity age 20 and debugUntil. A SHATTER or DISSOLVE shell
      // is never redirected.
      setState(DISSOLVE);
    }
  }

  /**
   * Nothing is written, so Debug is never saved back.
   */
  protected void method_5652(class_2487 nbt) {}

  protected void method_5749(class_2487 nbt) {
    debugUntil = nbt.method_10550("Debug");
  }
}
