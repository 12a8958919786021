package net.quatero.survival.tool;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_181;
import net.minecraft.class_2378;
import net.minecraft.class_3222;
import net.minecraft.class_3518;
import net.minecraft.class_47;
import net.minecraft.class_5335;
import net.minecraft.class_5341;
import net.minecraft.class_5342;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Loot conditions for tool drops: exorcised curses, the curse drop chance, and boss parts
 * (one chance for a player's first drop of a part, another for repeats).
 */
public final class ToolLoot {
  private ToolLoot() {}

  public static class_5342 EXORCISED;
  public static class_5342 CURSE_CHANCE;
  public static class_5342 BOSS_PART;

  /**
   * Each condition type is registered under its own id, for loot tables to name.
   */
  static void register() {
    EXORCISED = class_2378.method_10230(class_7923.field_41135,
        Quatero.id("exorcised"), new class_5342(new Exorcised.Ser()));
    CURSE_CHANCE = class_2378.method_10230(class_7923.field_41135,
        Quatero.id("curse_chance"), new class_5342(new Chance.Ser()));
    BOSS_PART = class_2378.method_10230(class_7923.field_41135,
        Quatero.id("boss_part"), new class_5342(new BossPart.Ser()));
  }

  /** The exorcist credited with a kill: a player, or their summon's owner. */
  @Nullable
  public static class_1657 exorcist(@Nullable class_1282 source, class_1297 victim) {
    if (source == null) return null;
    var killer = source.method_5529();
    // A player killer is credited directly. A summon's owner is credited only when summonKills is
    // enabled.
    if (killer instanceof class_1657 p) return p;
    if (killer == null || !ToolConfig.C.summonKills) return null;
    UUID owner = Techniques.summonOwner(killer);
    // The owner is looked up among online players, so an offline owner earns no credit.
    return owner == null || victim.method_5682() == null ? null
        : victim.method_5682().method_3760().method_14602(owner);
  }

  /**
   * Counters of gate outcomes from Exorcised.test.
   */
  public static int passed, refusedKiller, refusedSpawn;

  /** Whether this curse may drop tools at all. */
  public static boolean lootable(CurseEntity c) {
    if (c.owned()) return false;                          // owned curses never drop
    // Unowned curses drop only if wild or on a mission, unless the "egg" break is on.
    return c.wild() || c.mission() != null || ToolBreak.on("egg");
  }
  public static boolean missionAdd(CurseEntity c) {
    // A mission add is a mission curse that is not itself the objective.
    return c.mission() != null && !c.isObjective();
  }

  /** Loot gate: a lootable curse, credited to an exorcist (unless the "killer" break is on). */
  record Exorcised() implements class_5341 {
    @Override public class_5342 method_29325() { return EXORCISED; }
    @Override public boolean test(class_47 ctx) {
      // With tools disabled in config, this gate refuses every drop.
      if (!ToolConfig.C.enabled) return false;
      var victim = ctx.method_296(class_181.field_1226);
      if (!(victim instanceof CurseEntity cc)) return false;
      if (!lootable(cc)) { refusedSpawn++; return false; }
      // The "killer" break lets drops through with no credited exorcist.
      if (exorcist(ctx.method_296(class_181.field_1231), cc) == null && !ToolBreak.on("killer")) {
        refusedKiller++; return false;                // no exorcist, no credit
      }
      passed++;
      return true;
    }

    static final class Ser implements class_5335<Exorcised> {
      @Override public void method_516(JsonObject j, Exorcised o, JsonSerializationContext c) {}
      @Override public Exorcised method_517(JsonObject j, JsonDeserializationContext c) {
        return new Exorcised();
      }
    }
  }

  /** Drop chance scaled by the global drop multiplier, and for mission adds by the
   *  mission-add multiplier. */
  record Chance(float chance) implements class_5341 {
    @Override public class_5342 method_29325() { return CURSE_CHANCE; }
    @Override public boolean test(class_47 ctx) {
      var victim = ctx.method_296(class_181.field_1226);
      // A negative multiplier is clamped to 0, which means no drop. For example, chance 0.1 with
      // dropMul 1.5 gives 0.15.
      float mul = Math.max(0f, ToolConfig.C.dropMul);
      if (victim instanceof CurseEntity cc)
        if (!ToolLoot.missionAdd(cc) || ToolBreak.on("half")) return ctx.method_294().method_43057() < chance * mul;
        else mul *= Math.max(0f, ToolConfig.C.missionAddMul);
      return ctx.method_294().method_43057() < chance * mul;
    }
    static final class Ser implements class_5335<Chance> {
      @Override public void method_516(JsonObject j, Chance o, JsonSerializationContext c) {
        j.addProperty("chance", o.chance);
      }
      @Override public Chance method_517(JsonObject j, JsonDeserializationContext c) {
        // "chance" is required and read as a float.
        return new Chance(class_3518.method_15259(j, "chance"));
      }
    }
  }

  /** The split: a player's first drop of a part uses one chance, repeats another. */
  record BossPart(String part) implements class_5341 {
    @Override public class_5342 method_29325() { return BOSS_PART; }
    @Override public boolean test(class_47 ctx) {
      var victim = ctx.method_296(class_181.field_1226);
      // A missing victim leaves no killer, which falls to the repeat chance.
      var killer = victim == null ? null : exorcist(ctx.method_296(class_181.field_1231), victim);
      float mul = Math.max(0f, ToolConfig.C.dropMul);
      // The saved state records whether this player gets this part for the first time.
      if (killer instanceof class_3222 sp && sp.method_5682() != null
          && ToolState.get(sp.method_5682()).first(sp.method_5845(), part))
        return ctx.method_294().method_43057() < ToolConfig.C.bossPartFirst * mul;
      // Non-players, players without a server, and repeat drops all use bossPartAgain.
      return ctx.method_294().method_43057() < ToolConfig.C.bossPartAgain * mul;
    }
    static final class Ser implements class_5335<BossPart> {
      @Override public void method_516(JsonObject j, BossPart o, JsonSerializationContext c) {
        j.addProperty("part", o.part);
      }
      @Override public BossPart method_517(JsonObject j, JsonDeserializationContext c) {
        return new BossPart(class_3518.method_15265(j, "part"));
      }
    }
  }
}
