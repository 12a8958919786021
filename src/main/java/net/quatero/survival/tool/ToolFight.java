package net.quatero.survival.tool;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.survival.boss.GetoBoss;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * The tool seam into combat. {@link #weapon} is what {@link Combat} asks for an attacker's
 * hand when Fight Mode is on: the held tool (or null). Entering Fight Mode arms the tool in
 * the main hand; leaving it disarms and stops any running skill.
 */
public final class ToolFight {
  private ToolFight() {}

  /** The tool each armed player was handed. */
  private static final Map<UUID, Long> ARMED = new HashMap<>();
  public static int armedCount;

  /** Skill packet modes: press, release, cancel. */
  public static final int DOWN = 1;
  public static final int UP = 0;
  /** Drops a held skill. */
  public static final int CANCEL = 2;

  /**
   * Arms the main-hand tool on entering Fight Mode. A non-tool, or the "fight" break being on,
   * drops any earlier entry, so weaponStack starts with nothing armed.
   */
  static void onEnter(class_3222 sp) {
    var real = FightMode.realStack(sp, class_1268.field_5808);
    if (!ToolStack.isTool(real) || ToolBreak.on("fight")) {
      ARMED.remove(sp.method_5667()); return;
    }
    // The stack is rolled before its uid is recorded, so an unrolled tool is armed with its rolled
    // identity.
    if (!ToolStack.rolled(real))
      ToolStack.roll(real, ToolStack.def(real), sp.method_6051(), "give", 0);
    ARMED.put(sp.method_5667(), ToolStack.uid(real));
    // This counts every arming, re-arms included, and is never decremented on exit.
    armedCount++;
  }

  static void onExit(class_3222 sp) {
    // Leaving Fight Mode also ends any running skill, so none outlives the armed tool.
    ARMED.remove(sp.method_5667()); ToolSkills.stop(sp);
  }
  public static void clear() { ARMED.clear(); }

  /**
   * The armed tool in the player's main hand, or empty.
   *
   * <p>The stack must be the one that was armed. A different tool in the hand is adopted
   * (rolled if needed, then armed) while the player is in Fight Mode.
   */
  public static class_1799 weaponStack(class_1657 p) {
    var a = ARMED.get(p.method_5667());
    var real = FightMode.realStack(p, class_1268.field_5808);
    // A tool in the hand that is not the armed one is adopted as the combat weapon.
    if (ToolStack.isTool(real) && (a == null || ToolStack.uid(real) != a)
        && !ToolBreak.on("fight") && !ToolBreak.on("armlate")
        && p instanceof class_3222 sp
        && FightMode.on(sp)) {
      // Adoption rolls an unrolled stack the same way onEnter does before reading its uid.
      if (!ToolStack.rolled(real))
        ToolStack.roll(real, ToolStack.def(real), sp.method_6051(), "give", 0);
      a = ToolStack.uid(real);
      ARMED.put(p.method_5667(), a);
      armedCount++;
    }
    // A player never armed and not adopted above has no weapon.
    if (a == null) return class_1799.field_8037;
    return ToolStack.isTool(real) && ToolStack.uid(real) == a ? real : class_1799.field_8037;
  }

  /** What the armed hand is showing. */
  static class_1799 shown(class_1657 p) { return weaponStack(p); }

  /** The weapon this attacker swings, or null when no tool applies. */
  @Nullable
  static Combat.Weapon weapon(class_1309 attacker) {
    // The boss swings the tool it holds.
    if (attacker instanceof GetoBoss b && !attacker.method_37908().field_9236
        && ToolStack.isTool(b.method_6047()) && !ToolBreak.on("fight"))
      return new W(ToolStack.def(b.method_6047()), b.method_6047());
    // Non-players, and players outside Fight Mode, get null, so combat falls back to its own
    // handling.
    if (!(attacker instanceof class_1657 p) || !FightMode.on(p)) return null;
    // With the "sword" break on, a plain sword in the real hand swings with its own damage.
    if (ToolBreak.on("sword") && !attacker.method_37908().field_9236) {
      var real = FightMode.realStack(p, class_1268.field_5808);
      if (real.method_7909() instanceof class_1829 sw && !ToolStack.isTool(real))
        return stack -> sw.method_8020();
    }
    // The held tool, or nothing at all.
    var t = FightMode.shownTool(p);
    // The "fight" break turns off tool weapons entirely, for bosses and players alike.
    if (!ToolStack.isTool(t) || ToolBreak.on("fight")) return null;
    return new W(ToolStack.def(t), t);
  }

  /** The tool as combat sees it. */
  record W(ToolDef d, class_1799 s) implements Combat.Weapon {
    ToolEffect fx() { return Tools.effect(d); }
    public float bonus(class_1309 target) { return ToolStack.fightBonus(s); }
    public double reachAdd() { return d.reachAdd(); }
    /**
     * The base angle is ignored. For example, attack step 4 with a spin finisher gives 180 degrees
     * either side, which is the full circle, while every other step uses the tool's own
     * half-angle.
     */
    public double halfAngle(double base, int atk) {
      // A spin finisher hits the full circle on step 4.
      return atk == 4 && fx().spinFinisher() ? 180.0 : d.halfAngle();
    }
    public int maxTargets() { return d.maxTargets(); }
    public boolean noCe() { return fx().noCe(); }
    // Attack clips come from the tool's style; the guard pose is a tool-only clip.
    public String clip(int atk) { return d.style().clip(atk); }
    public String guardClip() { return "combat:tool_guard"; }
    public float knockbackMul(int atk) {
      // The effect's knockback, raised by the HEAVY affix.
      return fx().knockbackMul() * (1 + ToolStack.affix(s, Affix.HEAVY));
    }
  }

  /** Handles a skill packet from the client. */
  static void skill(class_3222 sp, int op, int phase) {
    // Release and cancel skip the Fight Mode checks, so a held skill can always be let go or
    // dropped.
    if (op == UP) { ToolSkills.release(sp, phase); return; }
    if (op == CANCEL) { ToolSkills.cancel(sp); return; }
    if (!FightMode.on(sp) || !FightMode.armed(sp)) return;
    var tool = weaponStack(sp);
    // This is empty when the hand holds a tool other than the armed one and it was not adopted.
    if (tool.method_7960()) return;
    ToolSkills.press(sp, tool);
  }

  /** True when the attacker's main-hand tool has the noCe effect. */
  static boolean noCeWeapon(class_1309 attacker) {
    // This reads the main hand directly, with no Fight Mode or armed check.
    var s = attacker.method_6047();
    return ToolStack.isTool(s) && Tools.effect(ToolStack.def(s)).noCe();
  }
}
