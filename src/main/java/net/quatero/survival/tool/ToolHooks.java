package net.quatero.survival.tool;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.TraitHooks;
import net.quatero.survival.curse.CurseDamage;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

/**
 * Tool hooks into damage and healing: seals, soul wounds, fall protection, durability wear,
 * and the {@link TraitHooks.Provider} that lets tool effects answer melee hits.
 */
public final class ToolHooks {
  private ToolHooks() {}

  /** Sealed entities and the tick their seal ends. */
  private static final Map<UUID, Long> SEALS = new HashMap<>();
  /** Soul-wounded entities (healing halved) and the tick the wound ends. */
  private static final Map<UUID, Long> SOUL = new HashMap<>();
  /** Entities protected from fall damage and the tick the protection ends. */
  private static final Map<UUID, Long> FALL = new HashMap<>();
  public static int hits;
  public static int wornOut;
  public static int worn;

  /**
   * Time is in ticks: the server tick count when a server is reachable, otherwise the world time.
   */
  static long now(class_1297 e) {
    var ms = e.method_5682();
    return ms == null ? e.method_37908().method_8510() : ms.method_3780();
  }

  /** Seal an entity for the given ticks. */
  public static void seal(class_1309 v, int ticks) {
    // A zero or negative duration is ignored and sends no message.
    if (ticks <= 0) return;
    long end = now(v) + ticks;
    // Keeping the later end means a shorter seal never cuts a longer one short. For example, an
    // end at 500 stays 500 when a new seal would end at 300.
    SEALS.merge(v.method_5667(), end, Math::max);
    if (v instanceof class_3222 sp)
      sp.method_7353(class_2561.method_43469("msg.quatero.tool.sealed",
          String.format(Locale.ROOT, "%.1f", ticks / 20f)), true);
  }

  public static boolean sealed(class_1309 e) {
    var end = SEALS.get(e.method_5667());
    if (end == null) return false;
    // Expiry is lazy: an ended seal is removed the first time it is read.
    if (now(e) >= end) { SEALS.remove(e.method_5667()); return false; }
    return true;
  }

  /** Soul-wound: healing is halved until it ends. */
  public static void soulWound(class_1309 v, int ticks) {
    // There is no duration check here. Merging by max still keeps a shorter wound from shortening
    // a running one.
    SOUL.merge(v.method_5667(), now(v) + ticks, Math::max);
  }

  public static float healMul(class_1309 e) {
    // This is the fast path when nobody is wounded.
    if (SOUL.isEmpty()) return 1f;
    // Wounds are tracked on the server only.
    if (e.method_37908().field_9236) return 1f;
    var end = SOUL.get(e.method_5667());
    if (end == null) return 1f;
    // An expired wound is removed on read and heals at full rate.
    if (now(e) >= end) { SOUL.remove(e.method_5667()); return 1f; }
    return 0.5f;
  }

  public static boolean wounded(class_1309 e) { return healMul(e) < 1f; }

  /** This entity takes no fall damage for the given ticks. */
  static void protectFall(class_1309 e, int ticks) { FALL.put(e.method_5667(), now(e) + ticks); }

  static boolean fallProtected(class_1309 e, class_1282 src) {
    // Only sources carrying the tested damage-type tag are considered.
    if (FALL.isEmpty() || !src.method_48789(class_8103.field_42250)) return false;
    var end = FALL.get(e.method_5667());
    if (end == null) return false;
    if (now(e) >= end) { FALL.remove(e.method_5667()); return false; }
    return true;
  }

  /**
   * This drops every seal, wound and fall protection at once.
   */
  public static void clear() { SEALS.clear(); SOUL.clear(); FALL.clear(); }

  /**
   * Wears a damageable tool by {@code n}, divided by its durability multiplier. Creative
   * players and already worn-out tools are skipped; a tool is left at one durability
   * (worn out) rather than broken.
   */
  public static void wear(class_1799 s, class_1309 holder, int n) {
    var def = ToolStack.def(s);
    if (def == null || !def.damageable()) return;
    if (n <= 0 || holder.method_37908().field_9236) return;
    // Creative players leave no wear.
    if (holder instanceof class_1657 p && p.method_31549().field_7477)
      return;
    if (ToolStack.worn(s)) return;
    // Fractional ratio with stochastic rounding, so expected wear is n ÷ ratio.
    float exact = n / Math.max(0.2f, ToolStack.durabilityMul(s));
    int steps = (int) Math.floor(exact);
    // The random value lies in [0, 1), so a fractional part of 0.4 adds a step 40% of the time.
    if (holder.method_6051().method_43057() < exact - steps) steps++;
    if (steps <= 0) return;
    int max = s.method_7936();
    // With the "break" break on, reaching the worn-out point shrinks the stack by one instead.
    if (ToolBreak.on("break") && s.method_7919() + steps >= max - 1) { s.method_7934(1); return; }
    // Damage is capped at max − 1, so one durability always remains. For example, with max 250,
    // damage stops at 249.
    int after = Math.min(max - 1, s.method_7919() + steps);
    s.method_7974(after);
    // This counts the steps rolled, even when the cap absorbed part of them.
    worn += steps;
    // Worn out: tell the holder and play a sound.
    if (after >= max - 1) {
      wornOut++;
      if (holder instanceof class_3222 sp)
        sp.method_7353(class_2561.method_43469("msg.quatero.tool.worn", s.method_7964()), true);
      holder.method_37908().method_43128(null, holder.method_23317(), holder.method_23318(), holder.method_23321(),
          class_3417.field_15075,
          class_3419.field_15248, 0.8f, 0.7f);
    }
  }

  /** The direct melee attacker, or null. */
  static class_1309 meleeAttacker(class_1282 src) {
    var att = src.method_5529();
    // The attacker must also be the direct source, so projectiles and other indirect hits never
    // count as melee.
    return att instanceof class_1309 a && src.method_5526() == att
        && CurseDamage.melee(src) ? a : null;
  }

  static class_1799 meleeTool(class_1282 src) {
    var a = meleeAttacker(src);
    if (a == null) return class_1799.field_8037;
    var s = a.method_6047();
    return ToolStack.isTool(s) ? s : class_1799.field_8037;
  }

  /** Tool effects answering through the shared TraitHooks slots. */
  static final class Provider implements TraitHooks.Provider {
    public float armorBypass(class_1309 v, class_1282 src) {
      var s = meleeTool(src);
      // A worn-out tool gives no bypass.
      if (s.method_7960() || ToolStack.worn(s) || ToolBreak.on("effect")) return 0;
      return Tools.effect(ToolStack.def(s)).armorBypass(meleeAttacker(src), v);
    }

    public float outgoingMul(class_1309 v, class_1282 src) {
      var s = meleeTool(src);
      if (s.method_7960()) return 1f;       // no tool, no change
      var a = meleeAttacker(src);
      float m = 1f;
      if (!ToolStack.worn(s) && !ToolBreak.on("effect"))
        m *= Tools.effect(ToolStack.def(s)).outMul(a, v);
      // The FLOW affix boost against curses applies even to a worn-out tool.
      if (CurseDamage.isCurse(v)) m *= 1f + ToolStack.affix(s, Affix.FLOW);
      if (ToolBreak.on("pvp") && v instanceof class_1657) m *= 2f;
      return m;
    }

    public void afterHit(class_1309 v, class_1282 src, float real) {
      // Victim side: a held tool answers the hit whatever struck.
      var guard = v.method_6047();
      if (ToolStack.isTool(guard) && !ToolStack.worn(guard) && !ToolBreak.on("effect")) {
        // A missing combat state counts as not guarding.
        var gst = Combat.peek(v);
        Tools.effect(ToolStack.def(guard)).onHurt(v, guard, src, real,
            gst != null && gst.guarding);
      }
      var s = meleeTool(src);
      if (s.method_7960()) return;
      var a = meleeAttacker(src);
      // The stack is rolled before wearing so that unrolled tools get their stats.
      if (!ToolStack.rolled(s))
        ToolStack.roll(s, ToolStack.def(s), a.method_6051(), "give", 0);
      if (FightMode.on(a)) ToolHooks.wear(s, a, 1);  // only Fight Mode swings wear the tool
      // Wear runs before this check, so the hit that wears the tool out triggers no effect.
      if (ToolStack.worn(s) || ToolBreak.on("effect")) return;
      ToolHooks.hits++;
      ToolEffects.leech(a, v, s);
      Tools.effect(ToolStack.def(s)).onHit(a, v, s, src, real);
    }

    public boolean sealed(class_1309 caster) { return ToolHooks.sealed(caster); }
  }

  /** Whether the attacker's melee tool ignores hardness. */
  public static boolean ignoresHardness(class_1282 src) {
    if (ToolBreak.on("effect")) return false;
    var s = meleeTool(src);
    return !s.method_7960() && !ToolStack.worn(s) && Tools.effect(ToolStack.def(s)).ignoresHardness();
  }

  /** Whether this hit neutralizes Infinity: a spear chain hook, or a tool whose effect does. */
  static boolean neutralizes(class_1297 attacker,
                             class_1282 src) {
    // The "effect" break disables both the chain hook and tool effects here.
    if (ToolBreak.on("effect")) return false;
    // A spear chain hook neutralizes without any melee tool.
    if (src.method_5526() instanceof ChainHookEntity h && h.spear())
      return true;
    var s = meleeTool(src);
    return !s.method_7960() && !ToolStack.worn(s) && Tools.effect(ToolStack.def(s)).neutralizesInfinity(s);
  }

  /** Per-tick effect tick for tools in players' main hands. */
  static void tick(MinecraftServer srv) {
    // This runs every tick for every online player, whether or not Fight Mode is on.
    for (var p : srv.method_3760().method_14571()) {
      var s = FightMode.realStack(p, class_1268.field_5808);
      if (!ToolStack.isTool(s)) continue;
      Tools.effect(ToolStack.def(s)).tick(p, s);
    }
  }
}
