/*
 * Keeps per-entity cast state for the volcano technique in a UUID-keyed map and turns key presses
 * and releases into moves. Each press is gated on burnout, cooldown and cursed-energy cost. The
 * moves themselves (Bugs, Vents, Flame, Lava, Meteor, Rage, IronSign) start a cast with begin(),
 * pay through pay(), and end through finish() or cancel(). Each tick advances the active cast by
 * one step, and damage taken mid-cast can cancel it. init() registers the technique and its event
 * hooks; a state entry is dropped on death, unload or removal, and the whole map is cleared when
 * the server stops. slotView and writeSync pack the same state into HUD values and a sync buffer.
 */
package net.quatero.technique.jogo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/** Volcano technique: bugs, vents, flame, lava, meteor, rage and a domain. */
public final class VolcanoTechnique implements Technique {
  public static final class_2960 ID = Quatero.id("volcano");
  public static final VolcanoTechnique INSTANCE = new VolcanoTechnique();

  static VolcanoConfig cfg() { return JogoModule.CONFIG; }

  private VolcanoTechnique() {}

  // windups and totals (ticks)
  public static final int BUG_OUT = 10;
  /**
   * The palm lands on tick 8 of an 18-tick move; enough damage cancels it only before tick 8.
   */
  public static final int PALM_HIT = 8;
  public static final int PALM_END = 18;
  public static final int VENT_END = 6;
  public static final int CROSS_END = 8;
  public static final int FLAME_WIND = 12;
  /**
   * The flame winds up for 12 ticks, then burns for 40; slotView drains its bar from tick 12 to
   * tick 52.
   */
  public static final int FLAME_END = 12 + 40;
  public static final int FLAME_REC = 12 + 40 + 8;
  public static final int LAVA_WARN = 20;
  public static final int LAVA_END = 8;
  /**
   * Releasing the meteor key before tick 20 cancels the cast, and later releases lock the meteor;
   * the HUD fills half its bar during the rise and the rest by tick 100.
   */
  public static final int METEOR_RISE = 20;
  public static final int METEOR_MAX = 100;
  /**
   * Before tick 12 the sign can still be cancelled, by releasing the domain key or by enough
   * damage; SIGN_DONE is the full length of its bar.
   */
  public static final int SIGN_PAY = 12;
  public static final int SIGN_ANCHOR = 16;
  public static final int SIGN_DONE = 20;
  public static final int RAGE_WIND = 8;

  // cooldown indices
  public static final int CD_BUG = 0, CD_PALM = 1, CD_VENT = 2, CD_CROSS = 3;
  /**
   * Each index selects an entry of State.ready, which holds 9 entries, so CD_SIGN = 8 is the last
   * valid index.
   */
  public static final int CD_FLAME = 4, CD_LAVA = 5, CD_METEOR = 6, CD_RAGE = 7, CD_SIGN = 8;

  /**
   * WINDED is never cancelled by burnout, stagger or damage, and it ends once t reaches
   * cfg().meteorWinded.
   */
  public enum Cast { BUGS, PALM, VENT, CROSS, FLAME, LAVA, METEOR, SIGN, RAGE, WINDED }

  /** Movement-speed penalty while winding up / charging a move. */
  private static final java.util.UUID MOD_SLOW =
      java.util.UUID.fromString("7c1e5a2b-3f4d-4b8e-a1c2-9d0e6f5a4b31");

  /** Transient per-entity cast state. Abilities manipulate this directly. */
  public static final class State {
    /**
     * Null when idle; busy(), onInput and the tick path all test this field first.
     */
    public Cast cast;
    /**
     * Reset to 0 by begin() and incremented in tick() before tickCast runs, so the first tickCast
     * call sees 1.
     */
    public int t;
    public boolean alt;
    /**
     * Damage accumulated during the current cast and compared with jogoCastInterruptDamage;
     * begin() and finish() reset it.
     */
    public float dmg;
    public @Nullable class_243 aim;
    public @Nullable class_243 aimNormal;
    /**
     * -1 means no target, and begin() restores it.
     */
    public int targetId = -1;
    public float flameYaw, flamePitch;
    /** Absolute server-tick timestamps at which each cooldown ends. */
    public final long[] ready = new long[9];
    /**
     * drop() shatters this meteor if the caster leaves mid-cast; writeSync sends its radius.
     */
    public @Nullable MeteorEntity meteor;
    public double riseBase;
    /**
     * Remaining rage ticks, kept apart from cast; any positive value switches on the melee bonus,
     * the regen block, extra damage taken and the HUD rage bar.
     */
    public int rageLeft;
    public @Nullable MountainShellEntity shell;
    /**
     * bugsAlive() prunes entries flagged by method_31481, and drop() calls method_31472 on the
     * bugs that remain.
     */
    public final List<BugEntity> bugs = new ArrayList<>();
    public final List<VentEntity> vents = new ArrayList<>();
    /** Per-target flame-hit timestamps. */
    public final java.util.Map<Integer, Long> flameHit = new java.util.HashMap<>();
    /**
     * Set only by a successful pay() and cleared by begin().
     */
    public boolean paid;
    /**
     * casts is incremented once per begin().
     */
    public int casts, flameTicks, palms;

    /**
     * Instances are made only through state(), so each UUID maps to one State.
     */
    State() {}
  }

  /**
   * Entries are created lazily by state(), removed by drop(), and cleared at SERVER_STOPPED.
   */
  private static final Map<UUID, State> STATE = new HashMap<>();

  /**
   * Returns 0 when method_5682() is null, so cooldown timestamps computed then count from 0.
   */
  static long now(class_1297 e) { return e.method_5682() == null ? 0 : e.method_5682().method_3780(); }

  /**
   * True only when the entity owns a mountain and is currently inside it.
   */
  static boolean inOwnDomain(class_1309 c) {
    IronMountain m = IronMountain.owned(c.method_5667());
    return m != null && m.contains(c);
  }

  /** Cooldowns are shortened by a factor of 1.5 inside one's own domain. */
  static void cooldown(class_1309 c, State s, int cd, int len) {
    // For a length of 100 ticks inside one's own domain, 100 / 1.5 = 66.67, which rounds up to 67.
    int total = inOwnDomain(c) ? (int) Math.ceil(len / 1.5) : len;
    s.ready[cd] = now(c) + total;
  }

  /**
   * An entity with no state entry counts as ready for every cooldown.
   */
  public static boolean ready(class_1309 c, int cd) {
    State s = STATE.get(c.method_5667());
    return s == null || now(c) >= s.ready[cd];
  }

  /**
   * Must run once before the technique is used; everything below registers global hooks.
   */
  static void init() {
    Techniques.register(INSTANCE);

    // This hook can stop the volcano user's own fire damage and feeds damage into cast
    // interruption.
    ServerLivingEntityEvents.ALLOW_DAMAGE.register(VolcanoTechnique::allowDamage);
    Techniques.incomingDamageProvider(VolcanoTechnique::incoming);
    // No regeneration while rage is up.
    Techniques.regenScaleProvider(e -> {
      State s = peek(e);
      return s != null && s.rageLeft > 0 ? 0f : Float.NaN;
    });
    SureHit.register(net.quatero.technique.jogo.Heat::sureHitScale);
    Techniques.registerHold(e -> e instanceof BugEntity b && b.held());

    // At the end of each server tick, Burn, Molten and Dig are ticked in that order.
    ServerTickEvents.END_SERVER_TICK.register(s -> {
      Burn.tick(s);
      Molten.tick(s);
      Dig.tick(s);
    });

    // Death drops the state; a burning entity that dies to fire counts as a soot death.
    ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
      drop(e);
      // forget is the left operand, so the burn record is always removed, and the fire tag is
      // checked only when forget returned true.
      boolean sooted = net.quatero.technique.jogo.Burn.forget(e.method_5667())
          && src.method_48789(class_8103.field_42246);
      if (sooted) net.quatero.technique.jogo.Burn.sootDeaths++;
      // Kills from the technique's own damage, or soot deaths, trigger the burn effect on the
      // body, which writes -1 as its payload.
      if (net.quatero.technique.jogo.Heat.isJogo(src) || sooted)
        net.quatero.technique.jogo.VolcanoNet.fx(e, VolcanoNet.FX_BURN,
            b -> b.method_10804(-1));
    });
    ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
      // Unloads whose method_35049() equals field_27002 are skipped; every other unloading entity
      // loses its state and its burn.
      if (e instanceof class_1309 le && e.method_35049() != class_1297.class_5529.field_27002) {
        drop(le);
        // Death is handled at AFTER_DEATH (which knows the source); anything
        // unloading elsewhere just stops burning.
        net.quatero.technique.jogo.Burn.forget(e.method_5667());
      }
    });
    // Molten is cooled while the server is still stopping, before its records are cleared at
    // SERVER_STOPPED.
    ServerLifecycleEvents.SERVER_STOPPING.register(s -> net.quatero.technique.jogo.Molten.coolAll(s));
    ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
      // Clearing every static map here keeps state from one server run out of the next.
      STATE.clear();
      net.quatero.technique.jogo.Burn.clearAll();
      net.quatero.technique.jogo.Molten.clear();
      net.quatero.technique.jogo.Dig.clear();
    });
  }

  public static @Nullable State peek(class_1309 e) { return STATE.get(e.method_5667()); }

  @Override public void clearCooldowns(class_1309 e) {
    State s = peek(e);
    // Zeroing the timestamps makes each cooldown pass, since now() is never negative.
    if (s != null) java.util.Arrays.fill(s.ready, 0L);
  }

  /**
   * Creates an entry on demand, so tick, slotView, writeSync and onInput all give any entity they
   * touch a State.
   */
  public static State state(class_1309 e) { return STATE.computeIfAbsent(e.method_5667(), k -> new State()); }

  public static @Nullable Cast cast(class_1309 e) {
    State s = peek(e);
    return s == null ? null : s.cast;
  }

  @Override public class_2960 id() { return ID; }
  @Override public boolean holdsSkill4() { return true; }

  @Override
  public float cost(Slot slot) {
    // The switch covers only these five slots and returns a config value for each.
    return switch (slot) {
      case DOMAIN -> cfg().jogoDomainCost;
      case SKILL_1 -> cfg().bugCost;
      case SKILL_2 -> cfg().ventCost;
      case SKILL_3 -> cfg().flameCost;
      case SKILL_4 -> cfg().meteorCost;
    };
  }

  @Override
  public void onAssigned(class_1309 e) {
    // Creates the entry up front so the first press finds state.
    state(e);
    if (e instanceof class_3222 p)
      p.method_43496(class_2561.method_43471("message.quatero.volcano.assigned"));
  }

  @Override public void onRemoved(class_1309 e) { drop(e); }

  @Override public void onLent(class_1309 e) { state(e); }

  /**
   * Any cast counts, including the WINDED recovery.
   */
  @Override public boolean busy(class_1309 c) { return cast(c) != null; }

  @Override public boolean signingDomain(class_1309 c) { return cast(c) == Cast.SIGN; }

  @Override
  public void interrupt(class_1309 c) {
    State s = peek(c);
    // Interrupting runs the same per-move cleanup as a damage cancel.
    if (s != null && s.cast != null) cancel(c, s);
  }

  @Override
  public float onMelee(class_1309 attacker, class_1297 target, float damage) {
    State s = peek(attacker);
    // The rage bonus applies only when the target is a class_1309.
    return s != null && s.rageLeft > 0 && target instanceof class_1309 ? damage + cfg().rageFist : damage;
  }

  @Override
  public void onMeleeLanded(class_1309 attacker, class_1297 target,
      float damage, boolean blackFlash) {
    Rage.landed(attacker, target, blackFlash);
  }

  /** Technique removal, death, unload: clean up. */
  static void drop(class_1309 e) {
    // The entry is removed before cleanup, so later lookups during cleanup find no state.
    State s = STATE.remove(e.method_5667());
    if (s == null) return;
    if (s.cast != null) {
      // Only a meteor or shell still owned by an active cast is ended, and each only when
      // method_31481 is false.
      if (s.cast == Cast.METEOR && s.meteor != null && !s.meteor.method_31481()) s.meteor.shatter();
      if (s.cast == Cast.SIGN && s.shell != null && !s.shell.method_31481())
        s.shell.setState(3);
      s.cast = null;
      // endMove lifts the cast slow that begin() applied.
      endMove(e);
    }
    for (BugEntity b : s.bugs) if (!b.method_31481()) b.method_31472();
    // Rage.end receives the already detached State.
    if (s.rageLeft > 0) Rage.end(e, s);
  }

  // ---- HUD view bytes -------------------------------------------------------

  private static int view(int state, int progress) { return Technique.view(state, progress); }

  /**
   * Returns -1 when no cooldown is running; otherwise the bar fills as the cooldown ends, e.g. 50
   * ticks left of 200 gives 50*255/200 = 63, so progress 192. Math.max guards against a zero
   * length.
   */
  private static int cdView(State s, int cd, int maxTicks, long now) {
    long left = s.ready[cd] - now;
    if (left <= 0) return -1;
    return view(1, 255 - (int) class_3532.method_15363(left * 255 / Math.max(1, maxTicks), 0, 255));
  }

  @Override
  public int slotView(class_1309 c, net.quatero.jujutsu.Technique.Slot slot) {
    JujutsuData data = Techniques.data(c);
    State s = state(c);
    long now = now(c);
    // Burnout takes priority over a lack of energy, so broke is false whenever burned is true.
    boolean burned = data != null && data.burnout > 0;
    boolean broke = !burned && data != null && data.ce < cost(slot);
    VolcanoConfig cfg = cfg();
    // Arrow cases do not fall through, so a slot with no active cast and no running cooldown
    // reaches the final return.
    switch (slot) {
      case SKILL_1 -> {
        if (s.cast == Cast.BUGS) return view(2, s.t * 255 / BUG_OUT);
        if (s.cast == Cast.PALM) return view(3, s.t * 255 / PALM_END);
        // Only the bug cooldown appears on this slot; the palm cooldown is sent in writeSync.
        int cd = cdView(s, CD_BUG, cfg.bugCooldown, now);
        if (cd >= 0) return cd;
      }
      case SKILL_2 -> {
        if (s.cast == Cast.VENT || s.cast == Cast.CROSS) return view(3, 255);
        int cd = cdView(s, CD_VENT, cfg.ventCooldown, now);
        if (cd >= 0) return cd;
      }
      case SKILL_3 -> {
        // During the flame the bar drains; at t = 32, 255 - (20*255/40) = 255 - 127 = 128.
        if (s.cast == Cast.FLAME)
          return s.t < FLAME_WIND ? view(2, s.t * 255 / FLAME_WIND)
              : view(3, 255 - ((s.t - FLAME_WIND) * 255 / (FLAME_END - FLAME_WIND)));
        if (s.cast == Cast.LAVA) return view(3, 255);
        int cd = cdView(s, CD_FLAME, cfg.flameCooldown, now);
        if (cd >= 0) return cd;
      }
      case SKILL_4 -> {
        // At t = 10 the progress is 10*128/20 = 64; at t = 60 it is 128 + min(127, 40*127/80 = 63)
        // = 191.
        if (s.cast == Cast.METEOR)
          return s.t < METEOR_RISE ? view(2, s.t * 128 / METEOR_RISE)
              : view(2, 128 + Math.min(127, (s.t - METEOR_RISE) * 127 / (METEOR_MAX - METEOR_RISE)));
        int cd = cdView(s, CD_METEOR, cfg.meteorCooldown, now);
        if (cd >= 0) return cd;
      }
      case DOMAIN -> {
        if (s.cast == Cast.SIGN) return view(3, s.t * 255 / SIGN_DONE);
        if (s.cast == Cast.RAGE) return view(2, s.t * 255 / RAGE_WIND);
        IronMountain m = IronMountain.owned(c.method_5667());
        // A standing domain shows its remaining share of its duration, ahead of burnout and rage.
        if (m != null) return view(3, m.left() * 255 / Math.max(1, m.ticks()));
        if (burned) return view(4, 0);
        if (s.rageLeft > 0)
          return view(3, s.rageLeft * 255 / Math.max(1, cfg.rageTicks));
        return broke ? view(5, 0) : view(0, 0);
      }
      default -> {}
    }
    // Reached by every slot that returned nothing above.
    return burned ? view(4, 0) : (broke ? view(5, 0) : view(0, 0));
  }

  /**
   * Has a side effect: removes bugs flagged by method_31481 before counting.
   */
  static int bugsAlive(State s) {
    s.bugs.removeIf(class_1297::method_31481);
    return s.bugs.size();
  }

  static int ventsAlive(State s) {
    s.vents.removeIf(class_1297::method_31481);
    return s.vents.size();
  }

  @Override
  public void writeSync(class_1309 c, class_2540 b) {
    State s = state(c);
    JujutsuData data = Techniques.data(c);
    long now = now(c);
    IronMountain mine = IronMountain.owned(c.method_5667());
    // Bit flags: 1 burnout, 2 inside own domain, 4 rage active, 8 winded.
    b.method_10804((data != null && data.burnout > 0 ? 1 : 0)
        | (mine != null && mine.contains(c) ? 2 : 0)
        | (s.rageLeft > 0 ? 4 : 0)
        | (s.cast == Cast.WINDED ? 8 : 0));
    b.method_10804(bugsAlive(s));
    // Remaining ticks for palm, cross, lava and rage in that fixed order, clamped at 0; the reader
    // must use the same order.
    for (int cd : new int[]{CD_PALM, CD_CROSS, CD_LAVA, CD_RAGE})
      b.method_10804((int) Math.max(0, s.ready[cd] - now));
    // Meteor phase: 0 none, 1 rising, 2 past the rise.
    b.method_10804(s.cast != Cast.METEOR ? 0
        : (s.t < METEOR_RISE ? 1 : 2));
    // The radius is sent in tenths, e.g. 2.35 becomes 24 after rounding.
    b.method_10804(s.meteor != null && !s.meteor.method_31481()
        ? Math.round(s.meteor.radius() * 10) : 0);
    b.method_10804(s.rageLeft);
    b.method_10804(mine == null ? 0 : mine.left());
    // The heat fraction is sent in thousandths.
    b.method_10804(mine == null ? 0 : Math.round(mine.heatFrac() * 1000));
  }

  @Override
  public void onInput(class_1309 c, net.quatero.jujutsu.Technique.Slot slot, boolean press, boolean shift) {
    JujutsuData data = Techniques.data(c);
    State s = state(c);
    // Releases are handled even mid-cast, while new presses are ignored until the cast ends.
    if (!press) { release(c, s, slot); return; }
    if (s.cast != null) return;
    VolcanoConfig cfg = cfg();
    IronMountain mine = IronMountain.owned(c.method_5667());

    // With a standing domain, the domain key releases it.
    if (slot == Slot.DOMAIN && !shift && mine != null) {
      if (mine.contains(c)) mine.release();
      else deny(c, "domain");
      return;
    }
    // Burnout is checked after the domain release, so a standing domain can still be released
    // during burnout.
    if (data.burnout > 0) { deny(c, "burnout"); return; }
    long now = now(c);
    switch (slot) {
      case SKILL_1 -> {
        if (shift) {
          // Each branch checks its cooldown before energy, so the "wait" reason wins when both
          // fail.
          if (now < s.ready[CD_PALM]) { deny(c, "wait"); return; }
          if (data.ce < cfg.palmCost) { deny(c, "ce"); return; }
          Bugs.startPalm(c, s);
        } else {
          // A press is also refused once the live bug count reaches bugMaxAlive.
          if (now < s.ready[CD_BUG] || bugsAlive(s) >= cfg.bugMaxAlive) { deny(c, "wait"); return; }
          if (data.ce < cfg.bugCost) { deny(c, "ce"); return; }
          Bugs.start(c, s);
        }
      }
      case SKILL_2 -> {
        if (shift) {
          if (now < s.ready[CD_CROSS]) { deny(c, "wait"); return; }
          if (data.ce < cfg.crossCost) { deny(c, "ce"); return; }
          Vents.startCross(c, s);
        } else {
          if (now < s.ready[CD_VENT] || ventsAlive(s) >= cfg.ventMaxAlive) { deny(c, "wait"); return; }
          if (data.ce < cfg.ventCost) { deny(c, "ce"); return; }
          Vents.start(c, s);
        }
      }
      case SKILL_3 -> {
        if (shift) {
          if (now < s.ready[CD_LAVA]) { deny(c, "wait"); return; }
          if (data.ce < cfg.lavaCost) { deny(c, "ce"); return; }
          Lava.start(c, s);
        } else {
          if (now < s.ready[CD_FLAME]) { deny(c, "wait"); return; }
          if (data.ce < cfg.flameCost) { deny(c, "ce"); return; }
          Flame.start(c, s);
        }
      }
      case SKILL_4 -> {
        if (now < s.ready[CD_METEOR]) { deny(c, "wait"); return; }
        if (data.ce < cfg.meteorCost) { deny(c, "ce"); return; }
        Meteor.start(c, s);
      }
      case DOMAIN -> {
        if (shift) {
          // Rage cannot be restarted while rage ticks remain.
          if (s.rageLeft > 0 || now < s.ready[CD_RAGE]) { deny(c, "wait"); return; }
          if (data.ce < cfg.rageCost) { deny(c, "ce"); return; }
          Rage.start(c, s);
        } else {
          // A blocked sign is refused before cooldown or cost are checked.
          if (net.quatero.technique.jogo.IronSign.blocked(c)) { deny(c, "domain"); return; }
          if (now < s.ready[CD_SIGN]) { deny(c, "wait"); return; }
          if (data.ce < cfg.jogoDomainCost) { deny(c, "ce"); return; }
          net.quatero.technique.jogo.IronSign.start(c, s);
        }
      }
    }
  }

  /**
   * Only the sign and the meteor react to a key release; other casts ignore it.
   */
  private static void release(class_1309 c, State s, Slot slot) {
    if (s.cast == null) return;
    if (slot == Slot.DOMAIN && s.cast == Cast.SIGN && s.t < SIGN_PAY)
      cancel(c, s); // released before the sign was paid
    if (slot == Slot.SKILL_4 && s.cast == Cast.METEOR) {
      // Releasing during the rise cancels; later it locks the meteor.
      if (s.t < METEOR_RISE) cancel(c, s);
      else Meteor.lock(c, s);
    }
  }

  // ---- cast machinery shared by moves ----------------------------------------

  /** Starts a cast: resets the per-cast fields and applies the movement slow. */
  static void begin(class_1309 c, State s, Cast cast, boolean alt, double slow) {
    // aim, aimNormal and flame angles are left alone; each move sets its own.
    s.cast = cast;
    s.t = 0;
    s.alt = alt;
    s.dmg = 0;
    s.paid = false;
    s.targetId = -1;
    s.casts++;
    setSlow(c, slow);
    // Only class_3222 entities are synced.
    if (c instanceof class_3222 p) Techniques.sync(p);
  }

  /** Replaces the cast slow modifier; 0 removes it. */
  static void setSlow(class_1309 c, double mul) {
    // The old modifier is removed before a new one is added, so repeated calls never stack.
    var inst = c.method_5996(class_5134.field_23719);
    if (inst == null) return;
    inst.method_6200(MOD_SLOW);
    if (mul != 0) inst.method_26835(new class_1322(MOD_SLOW, "quatero volcano", mul,
        class_1322.class_1323.field_6331));
  }

  /**
   * A separate UUID lets the rage boost and the cast slow be applied together.
   */
  private static final UUID MOD_RAGE =
      UUID.fromString("2a9f6e4c-8b1d-4c7a-b3e5-1f0d9c8a7e62");

  /** +15% movement speed while on. */
  static void setRageSpeed(class_1309 c, boolean on) {
    var inst = c.method_5996(class_5134.field_23719);
    if (inst == null) return;
    inst.method_6200(MOD_RAGE);
    if (on) inst.method_26835(new class_1322(MOD_RAGE, "quatero volcano rage", 0.15,
        class_1322.class_1323.field_6331));
  }

  /** Tries to pay the cost; on success marks the cast as paid. */
  static boolean pay(class_1309 c, State s, float amount) {
    JujutsuData data = Techniques.data(c);
    // On failure, paid is left unchanged and nothing is synced.
    if (data != null && data.tryPay(amount)) {
      s.paid = true;
      if (c instanceof class_3222 p) Techniques.sync(p);
      return true;
    }
    return false;
  }

  /**
   * Cooldowns are not set here; each move sets its own.
   */
  static void finish(class_1309 c, State s) {
    s.cast = null;
    s.dmg = 0;
    endMove(c);
    if (c instanceof class_3222 p) Techniques.sync(p);
  }

  /** Movement penalty off + whatever the move needs on landing. */
  private static void endMove(class_1309 c) {
    setSlow(c, 0);
    // Meteor.land runs at the end of every move, not only the meteor.
    Meteor.land(c);
  }

  static void cancel(class_1309 c, State s) {
    // Runs the move's own cleanup, then the common finish().
    if (s.cast == null) return;
    switch (s.cast) {
      case SIGN -> net.quatero.technique.jogo.IronSign.cancel(c, s);
      case METEOR -> Meteor.cancel(c, s);
      case FLAME -> Flame.cancel(c, s);
      case RAGE -> Net.anim(c, "jogo:rage", 1, false, "");
      case BUGS -> VolcanoNet.fx(c, VolcanoNet.FX_BUGS, b -> b.writeByte(VolcanoNet.BUG_CANCEL));
      default -> {}
    }
    finish(c, s);
  }

  static void deny(class_1309 c, String reason) {
    if (c instanceof class_3222 p) {
      // The reasons used are domain, burnout, wait and ce; non-players get no message or sound.
      p.method_7353(class_2561.method_43471("message.quatero.deny." + reason), true);
      p.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
    }
  }

  // ---- tick ------------------------------------------------------------------

  @Override
  public void tick(class_1309 c, JujutsuData data) {
    State s = state(c);
    // Rage ticks on its own, with or without a cast.
    if (s.rageLeft > 0) Rage.tick(c, s);
    if (s.cast == null) return;
    s.t++;
    tickCast(c, data, s);
  }

  private static void tickCast(class_1309 c, JujutsuData data, State s) {
    // Burnout and stagger cancel any cast except the winded recovery.
    if (data.burnout > 0 && s.cast != Cast.WINDED) { cancel(c, s); return; }
    if (Combat.staggered(c) && s.cast != Cast.WINDED) { cancel(c, s); return; }

    switch (s.cast) {
      case SIGN -> net.quatero.technique.jogo.IronSign.tick(c, data, s);
      case METEOR -> Meteor.tick(c, s);
      case FLAME -> Flame.tick(c, s);
      case RAGE -> Rage.tickWind(c, s);
      case BUGS -> Bugs.tick(c, s);
      case PALM -> Bugs.tickPalm(c, s);
      // Vents end when t reaches 6, on the sixth tick after begin().
      case VENT -> { if (s.t >= VENT_END) finish(c, s); }
      case CROSS -> { if (s.t >= CROSS_END) finish(c, s); }
      case LAVA -> { if (s.t >= LAVA_END) finish(c, s); }
      // WINDED is the only cast whose length comes from config here.
      case WINDED -> { if (s.t >= cfg().meteorWinded) finish(c, s); }
    }
  }

  // ---- damage taken during a cast can interrupt it --------------------------

  private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
    // Entities using another technique take damage normally.
    if (Techniques.of(e) != INSTANCE) return true;
    if (net.quatero.technique.jogo.Heat.isJogo(src) &&
        (src.method_5529() == e || src.method_5526() == e))
      return false; // own fire / own bugs
    State s = peek(e);
    // Self-caused damage and damage outside a cast, or during WINDED, never counts toward
    // interruption.
    if (s == null || s.cast == null || s.cast == Cast.WINDED || src.method_5529() == e) return true;
    // Damage tagged PULSE does not count during the sign.
    if (s.cast == Cast.SIGN && src.method_48789(JujutsuTags.PULSE)) return true;
    float d = Combat.rawIncoming(e, src, amount);
    if (d > 0) addCastDamage(e, s, d);
    // Always allows the damage; interruption only affects the cast.
    return true;
  }

  static void addCastDamage(class_1309 c, State s, float amount) {
    // Damage adds up across hits: with a threshold of 10, hits of 4 and 7 reach 11 and trigger the
    // cancel.
    s.dmg += amount;
    if (s.dmg < cfg().jogoCastInterruptDamage) return;
    switch (s.cast) {
      // After the sign is paid, damage no longer stops it.
      case SIGN -> { if (s.t < SIGN_PAY) cancel(c, s); }
      case FLAME, METEOR, RAGE -> cancel(c, s);
      case BUGS -> { if (s.t < BUG_OUT) cancel(c, s); }
      case PALM -> { if (s.t < PALM_HIT) cancel(c, s); }
      default -> {} // vents / cross / lava ride through
    }
  }

  // Body heat scaling, extra damage taken during rage, and the owner's
  // mountain sharing the hit.
  private static float incoming(class_1309 v, class_1282 src, float amount) {
    // Applies body heat, then the rage multiplier for damage not caused by this entity, then
    // shares the hit with the mountain.
    if (Techniques.of(v) != INSTANCE) return amount;
    float out = amount * net.quatero.technique.jogo.Heat.bodyScale(v, src);
    State s = peek(v);
    if (s != null && s.rageLeft > 0 && src.method_5529() != v)
      out *= cfg().rageVulnerable;
    // The owner's mountain is hurt too, capped at the owner's remaining health.
    IronMountain m = IronMountain.owned(v.method_5667());
    if (m != null && src.method_5529() != null && src.method_5529() != v
        && out > 0) {
      // With out = 30, health 12 and method_6067() 3, the mountain receives 15.
      m.hurtOwner(v, Math.min(out, v.method_6032() + v.method_6067()));
    }
    // The returned amount is not reduced by what the mountain took.
    return out;
  }
}
