/*
 * Runs the Limitless technique for each entity that holds it. It keeps a mutable State per entity
 * UUID, turns key presses into casts after checking cooldowns, cursed energy and special
 * conditions, and hands each cast to its own handler (Blue, Red, Push, MaxBlue, Purple, VoidSign,
 * Repair) to start, tick and cancel. tick() first updates Infinity and Sight, then advances the
 * active cast. begin and finish bracket every cast: begin resets the shared fields and can apply a
 * movement modifier, and finish clears both. init wires server events that drop state on death or
 * unload, wipe the static maps when the server stops, and tick Infinity for players whose body
 * holds it. writeSync packs the state into a fixed sequence of integers for the client.
 */
package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/** Limitless.
 * <p>
 * Slot 1 = blue (alt = max blue). Slot 2 = red (alt = chanted red).
 * Slot 3 = dash (alt = push, needs Infinity up). Slot 4 = purple.
 * Domain = void sign (alt = flash); while burnt out it starts the repair. */
public final class GojoTechnique implements Technique {

  public static final class_2960 ID = Quatero.id("limitless");
  /**
   * The single instance. The constructor is private, and the server tick hook in init compares
   * Techniques.of(player) == INSTANCE by identity.
   */
  public static final GojoTechnique INSTANCE = new GojoTechnique();

  /**
   * Damage-type keys under registry field_42534, built by type(). source() turns one into a
   * class_1282 by looking it up in the level's registry on every call.
   */
  public static final class_5321<class_8110> BLUE =
      type("blue"), BLUE_MAX = type("blue_max"), RED = type("red"),
      RED_CLOSE = type("red_close"), PURPLE = type("purple"),
      PURPLE_BURST = type("purple_burst"),
      INFINITY_CRUSH = type("infinity_crush");

  /** Cast phases, in ticks. */
  public static final int BLUE_PAY = 6;
  /**
   * Divisors for slot progress. For example, blue at t=3 shows 3*255/BLUE_PAY = 127 of 255.
   */
  public static final int BLUE_END = 30;
  public static final int DASH_GO = 2;
  public static final int DASH_MAX = 8;
  /**
   * MAX_PAY also drives maxBlueSync, where the forming progress is (MAX_PAY - t)/2. That gives 15
   * at t=0, 5 at t=20, and 0 once the pay phase ends.
   */
  public static final int MAX_PAY = 30;
  public static final int MAX_END = 70;
  public static final int MAX_REMNANT = 170;
  public static final int PUSH_OUT = 6;
  public static final int PUSH_HOLD = 26;
  public static final int PUSH_END = 30;
  public static final int RED_WHITE = 8;
  public static final int RED_FIRE = 10;
  public static final int RED_CLOSE_FIRE = 8;
  public static final int RED_CHANT_FIRE = 36;
  public static final int PURPLE_UNVEIL = 8;
  /**
   * Splits purple into two halves. Releasing before t reaches this cancels the cast, and releasing
   * after it locks the cast. The slot view also switches from forming progress to line progress
   * here.
   */
  public static final int PURPLE_FORMED = 30;
  public static final int PURPLE_AUTO = 84;
  /**
   * flick() picks FLICK_MAX over FLICK once the out value reaches 1.449.
   */
  public static final int FLICK = 8;
  public static final int FLICK_MAX = 12;

  /** Past this the domain sign can no longer be cancelled. */
  public static final int SIGN_DONE = 12;
  public static final int VOID_ANCHOR = 16;
  /**
   * Divisors for the domain slot while signing. Void at t=10 shows 10*255/20 = 127, and flash at
   * t=8 shows 8*255/16 = 127.
   */
  public static final int VOID_CREATE = 20;
  public static final int FLASH_FREEZE = 16;
  public static final int REPAIR_DONE = 60;
  /**
   * Only the length (4) is read here. Purple progress past forming is 128 + lines*127/4, so two
   * lines give 128 + 63 = 191. writeSync also caps purple lines at 4.
   */
  public static final int[] PURPLE_LINE = {42, 54, 66, 78};

  /** Slower wind-ups used by Gojo NPCs. */
  public static final int RED_WHITE_NPC = 12;
  public static final int RED_FIRE_NPC = 14;
  public static final int RED_CLOSE_FIRE_NPC = 12;
  public static final int FLICK_NPC = 14;
  public static final int FLICK_MAX_NPC = 18;

  /** Indices into {@link State#ready}. */
  public static final int CD_BLUE = 0;
  public static final int CD_DASH = 1;
  public static final int CD_MAX_BLUE = 2;
  public static final int CD_PUSH = 3;
  public static final int CD_RED = 4;
  public static final int CD_RED_CHANT = 5;
  public static final int CD_PURPLE = 6;
  public static final int CD_VOID_RETRY = 7;

  /** Whether a dash may be queued or chained in the air; players and NPCs
   *  read different break flags. */
  static boolean playerDash(class_1309 l) {
    return l instanceof class_1657 ? !FbBreak.on("dashcd") : FbBreak.on("dashnpc");
  }
  /**
   * True only for GojoEntity holders. It is the single switch between the player timings and the
   * NPC timings in redWhite, redFire, redCloseFire and flick.
   */
  static boolean npcTiming(class_1309 holder) { return holder instanceof GojoEntity; }
  public static int redWhite(class_1309 holder) {
    return npcTiming(holder) ? RED_WHITE_NPC : RED_WHITE;
  }

  public static int redFire(class_1309 holder) {
    return npcTiming(holder) ? RED_FIRE_NPC : RED_FIRE;
  }

  public static int redCloseFire(class_1309 holder) {
    return npcTiming(holder) ? RED_CLOSE_FIRE_NPC : RED_CLOSE_FIRE;
  }

  /**
   * Picks the tier from out first, then maps that tier to its NPC counterpart. An NPC with out=1.5
   * gets FLICK_MAX_NPC (18), and a player with out=1.0 gets FLICK (8).
   */
  public static int flick(class_1309 holder, float out) {
    int ticks = out >= 1.449f ? FLICK_MAX : FLICK;
    return npcTiming(holder) ? (ticks >= FLICK_MAX ? FLICK_MAX_NPC : FLICK_NPC) : ticks;
  }

  private GojoTechnique() {
  }

  private static class_5321<class_8110> type(String path) {
    return class_5321.method_29179(class_7924.field_42534, Quatero.id(path));
  }

  /**
   * The value stored in State.cast selects the branch in start, tickCast, cancelFx, slotView and
   * addCastDamage. A null cast means idle, which is what busy() reports.
   */
  public enum Cast {BLUE, DASH, MAX_BLUE, PUSH, RED, RED_CLOSE, RED_CHANT, PURPLE, VOID, FLASH, REPAIR}

  /** Per-entity mutable cast state. */
  public static final class State {
    /**
     * Null while idle. begin sets it and finish clears it.
     */
    public Cast cast;
    /**
     * Ticks since begin. tick() increments it before tickCast, so a cast's first tick sees t=1.
     */
    public int t;
    public boolean alt;
    /**
     * Raw damage taken during the current cast. Both begin and finish reset it to 0, and
     * addCastDamage compares it with the interrupt threshold.
     */
    public float dmg;
    public @Nullable class_243 aim, aimDir;
    /**
     * lines counts purple lines or red chant lines, depending on the cast. locked is reported as
     * purple phase 3 in writeSync. begin resets both.
     */
    public int lines; public boolean locked;
    public int lockT;
    public float out;
    /**
     * -1 means no target. begin resets it.
     */
    public int targetId = -1;
    public boolean holdAim;
    public boolean tapped;
    public double holdDist = -1;
    /** Per-cooldown tick at which it is ready again. */
    public final long[] ready = new long[8];
    /**
     * Orb entities owned by this caster. Dead entries are pruned only when orbs() runs, and drop
     * discards every live one.
     */
    public final List<class_1297> orbs = new ArrayList<>();
    public @Nullable class_1297 maxBlue;
    /**
     * Raw Infinity load. load() and writeSync scale it by infinityLoadMax into 0..1 or 0..100.
     */
    public float load;
    /**
     * Any value above 0 means Infinity is broken (see broken()). onReturned carries it across a
     * state reset.
     */
    public int breakLeft;
    public boolean ceOff;
    /**
     * dashAir is cleared at the end of tick once the entity is on the ground. onInput uses it to
     * refuse a further air dash unless playerDash allows one.
     */
    public boolean dashAir, dashQueued;
    public int dashes;
    public int repair;
    int lowerLeft;
    public boolean chantStop;
    public int flick;
    public final List<Blue.Fist> fists = new ArrayList<>();
    public int dashState;
    public final Map<Integer, Integer> pushHits = new HashMap<>();
    /**
     * resend sets it to -1 so the next tick re-sends it. onReturned copies it across a state
     * reset.
     */
    public int infState = 0;
    public @Nullable class_1297 voidAnchor;
    int veilHeld;
    long veilUntil;
    /**
     * -1 marks the veil as needing to be re-sent. resend writes -1 here.
     */
    int veilKey = -1;
    int sightCount;

    State() {}
  }

  /**
   * Created lazily by state(), read without creating by peek(), removed by drop(), and cleared
   * entirely when the server stops.
   */
  private static final Map<UUID, State> STATE = new HashMap<>();
  /** Recent void domain uses per entity, for the daily limit. */
  public static final Map<UUID, long[]> DAILY = new HashMap<>();

  static GojoConfig cfg() {
    return GojoModule.CONFIG;
  }

  /**
   * Builds a fresh damage source by looking up key in the level's damage-type registry. direct and
   * attacker are passed through as given.
   */
  public static class_1282 source(class_1937 level, class_5321<class_8110> key,
      @Nullable class_1297 direct, @Nullable class_1297 attacker) {
    return new class_1282(level.method_30349().method_30530(class_7924.field_42534)
        .method_40290(key), direct, attacker);
  }

  /**
   * Registers the technique and all its event hooks. It is meant to run once, since every call
   * adds another listener to each event.
   */
  static void init() {
    Techniques.register(INSTANCE);
    Force.init();
    ServerLivingEntityEvents.ALLOW_DAMAGE.register(GojoTechnique::allowDamage);
    // players whose body still holds Infinity without having the technique
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      for (var player : server.method_3760().method_14571()) {
        if (!player.method_5805() || Techniques.of(player) == INSTANCE) continue;
        if (!Infinity.bodyHolds(player)) continue;
        var data = Techniques.data(player);
        if (data != null) Infinity.tick(player, data, state(player));
      }
    });
    Combat.nominalHook(GojoNpcBrain::techInterrupt);
    ServerTickEvents.END_SERVER_TICK.register(server -> GojoNpcBrain.clearTech());
    ServerTickEvents.START_WORLD_TICK.register(Infinity::worldTick);
    Techniques.registerHold(Infinity::suspended);
    ServerLivingEntityEvents.AFTER_DEATH.register((entity, src) -> drop(entity));
    // unloading drops the state, except when the entity only changed dimension
    ServerEntityEvents.ENTITY_UNLOAD.register((ent, level) -> {
      if (ent instanceof class_1309 living
          && ent.method_35049() != class_1297.class_5529.field_27002) {
        // GojoEntity unloads also drop their Infinity.STATS entry, which other entities keep.
        drop(living); if (ent instanceof GojoEntity)
          Infinity.STATS.remove(ent.method_5667());
      }
    });
    ServerEntityEvents.ENTITY_LOAD.register((ent, level) -> Force.healGravity(ent));
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> Infinity.releaseAll());
    // Clears all three static maps so no per-entity data carries into a later server start in the
    // same process.
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
      STATE.clear();
      DAILY.clear();
      Infinity.clear();
    });
    Paralysis.init();
    PurpleEntity.ON_END.add(VoidDomain::onPurpleEnd);
    Carve.init();
    EntityTrackingEvents.START_TRACKING.register(Sight::onTrack);
    ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD
        .register((player, from, to) -> resend(player));
    ServerPlayerEvents.AFTER_RESPAWN
        .register((old, res, alive) -> resend(res));
  }

  /** Lookup that never creates state. */
  public static @Nullable State peek(class_1309 l) { return STATE.get(l.method_5667()); }

  /**
   * Zeroing ready makes every cooldown pass, because any tick count is at least 0. Removing the
   * DAILY entry resets the void-domain limit. Load and break state stay as they are.
   */
  @Override public void clearCooldowns(class_1309 body) {
    State state = peek(body);
    if (state != null) Arrays.fill(state.ready, 0L);
    DAILY.remove(body.method_5667());
  }

  static State state(class_1309 l) {
    return STATE.computeIfAbsent(l.method_5667(), id -> new State());
  }

  public static @Nullable Cast cast(class_1309 l) {
    var s = STATE.get(l.method_5667());
    return s == null ? null : s.cast;
  }

  /**
   * Returns 0 when the entity has no server. In that case any cooldown stored as a positive tick
   * reads as not ready.
   */
  static long now(class_1297 e) {
    return e.method_5682() == null ? 0L : e.method_5682().method_3780();
  }

  public static boolean infinityUp(class_1309 l) { return Infinity.active(l); }
  /** Infinity load as 0..1. */
  public static float load(class_1309 l) {
    // Math.max(1, ...) guards against a zero maximum. For example, load 50 with a maximum of 200
    // gives 0.25, and load 300 clamps to 1.
    var s = peek(l);
    return s == null ? 0 : class_3532.method_15363(s.load / Math.max(1, cfg().infinityLoadMax), 0, 1);
  }
  public static boolean broken(class_1309 l) {
    var s = peek(l);
    return s != null && s.breakLeft > 0;
  }
  /** Whether the max blue orb is in its remnant phase. */
  public static boolean remnant(class_1309 l) {
    // Phase 1 of the max orb is the remnant. The check is false when there is no state or no live
    // max orb.
    var s = peek(l);
    return s != null && maxOrb(s) != null && maxOrb(s).phase() == 1;
  }

  /** Whether the given cooldown has elapsed. */
  public static boolean ready(class_1309 l, int cd) {
    // An entity with no state has no cooldowns, so it counts as ready.
    var s = peek(l);
    return s == null || now(l) >= s.ready[cd];
  }

  /**
   * Counts slots that are set, not in the future, and younger than window. With now=1000,
   * window=600 and {500, 300, MIN}: 500 is 500 ticks old and counts, 300 is 700 ticks old and does
   * not, MIN is empty, so the result is 1.
   */
  public static int dailyUsed(@Nullable long[] used, long now, int window) {
    int count = 0;
    if (used == null) return count;
    for (long at : used) if (at != Long.MIN_VALUE
        && at <= now && now - at < window) count++;
    return count;
  }

  /**
   * Grows the array to max(1, max) slots, copying old entries and marking new ones Long.MIN_VALUE.
   * An array that is already longer is kept as it is. It then takes the first slot that is empty,
   * future-dated or expired, and otherwise the smallest timestamp. Callers must store the returned
   * array, because it may be a new one.
   */
  public static long[] dailyAdd(@Nullable long[] used, long now, int window, int max) {
    int capacity = Math.max(1, max);
    long[] next = used == null || used.length < capacity
        ? new long[capacity] : used;
    if (next != used) {
      Arrays.fill(next, Long.MIN_VALUE);
      if (used != null) System.arraycopy(used, 0, next, 0, used.length);
    }
    int slot = -1;
    for (int i = 0; i < next.length && slot < 0; i++) {
      if (next[i] == Long.MIN_VALUE || next[i] > now
          || now - next[i] >= window) slot = i;
    }
    // no free slot: overwrite the oldest use
    if (slot < 0) {
      slot = 0;
      for (int i = 1; i < next.length; i++) {
        if (next[i] < next[slot]) slot = i;
      }
    }
    next[slot] = now;
    return next;
  }

  /**
   * Stores the possibly regrown array back into DAILY. Players are then synced so the client sees
   * the new count.
   */
  static void recordDaily(class_1309 l) {
    DAILY.put(l.method_5667(), dailyAdd(DAILY.get(l.method_5667()), now(l),
        cfg().voidDailyWindow, cfg().voidDailyMax));
    if (l instanceof class_3222 sp) Techniques.sync(sp);
  }

  @Override public class_2960 id() {return ID;}

  @Override public boolean holdsSkill4() {return true;}

  /**
   * Whether skill 1 is a hold key depends on the blueHoldEnabled config option.
   */
  @Override public boolean holdsSkill1() {return cfg().blueHoldEnabled;}
  @Override public boolean holdsSkill3() {return false;}

  /**
   * The switch covers every Slot with no default, so each new Slot value needs a cost here.
   */
  @Override public float cost(Slot slot) {
    var c = cfg();
    return switch (slot) {
      case SKILL_1 -> c.blueCost;
      case SKILL_2 -> c.redCost;
      case SKILL_3 -> c.dashCost;
      case SKILL_4 -> c.purpleCost;
      case DOMAIN -> c.voidCost;
    };
  }

  /**
   * Creates the state eagerly. Only players get the assignment message.
   */
  @Override public void onAssigned(class_1309 l) {
    state(l);
    if (l instanceof class_3222 sp)
      sp.method_43496(class_2561.method_43471("message.quatero.limitless.assigned"));
  }

  @Override public void onRemoved(class_1309 l) {Sight.dropped(l); drop(l);}

  @Override public void onLent(class_1309 l) {state(l);}

  /** Keeps the limiter state of a body that still holds Infinity across the
   *  state reset. */
  @Override public void onReturned(class_1309 l) {
    Sight.dropped(l);
    var returning = Infinity.bodyHolds(l) ? peek(l) : null;
    drop(l);
    if (returning != null) {
      var s = state(l);
      s.load = returning.load; s.breakLeft = returning.breakLeft;
      s.ceOff = returning.ceOff; s.infState = returning.infState;
    }
  }

  /**
   * True whenever any cast is active, including the repair.
   */
  @Override public boolean busy(class_1309 l) {return cast(l) != null;}

  @Override public void onMeleeLanded(class_1309 a, class_1297 t, float amount, boolean blackFlash) {
    Blue.onLanded(a, t, blackFlash);
  }

  @Override public float onMelee(class_1309 a, class_1297 t, float amount) {
    return Paralysis.cap(a, t, amount);
  }

  @Override public void interrupt(class_1309 l) {
    var s = peek(l);
    if (s != null && s.cast != null) cancel(l, s);
  }

  /**
   * True only for VOID, not for FLASH, although both run through VoidSign.
   */
  @Override public boolean signingDomain(class_1309 l) {
    var s = peek(l);
    return s != null && s.cast == Cast.VOID;
  }

  /**
   * Ignores src. Any hit on an entity with active Infinity counts as repelled, while wards() also
   * consults Infinity.passes.
   */
  @Override public boolean repels(class_1309 target, @Nullable class_1282 src) {
    return Infinity.active(target);
  }

  @Override public boolean wards(class_1309 target, class_1282 src) {
    return Infinity.active(target) && !Infinity.passes(target, src);
  }

  /** Forces the next tick to re-derive and re-send the veil and Infinity state. */
  static void resend(class_1309 l) {
    var s = peek(l);
    if (s == null) return;
    s.veilKey = -1; s.infState = -1;
  }

  /**
   * Infinity.releaseOf runs even when there is no state. An active cast is cleared without its
   * cancel effects, and only the movement modifier is removed.
   */
  private static void drop(class_1309 l) {
    Infinity.releaseOf(l);
    var s = STATE.remove(l.method_5667());
    if (s == null) return;
    if (s.cast != null) {
      s.cast = null;
      removeSlow(l);
    }
    // no orbs are left behind without their caster
    for (class_1297 e : s.orbs) if (!e.method_31481()) e.method_31472();
    s.orbs.clear();
    if (s.maxBlue != null && !s.maxBlue.method_31481()) s.maxBlue.method_31472();
    // A live void anchor is set to state 3 instead of being discarded.
    if (s.voidAnchor instanceof VoidAnchorEntity a && !a.method_31481()) a.setState(3);
  }

  private static int view(int state, int progress) {
    return Technique.view(state, progress);
  }

  /**
   * Returns -1 when the cooldown has passed. Otherwise the bar fills as the remaining time
   * shrinks. With total=100 and remaining=40, 40*255/100 = 102, so progress is 153. Math.max(1,
   * total) guards a zero total.
   */
  private static int cooldown(State s, int cd, int total, long now) {
    long remaining = s.ready[cd] - now;
    if (remaining <= 0) return -1;
    int progress = 255 - (int) class_3532.method_15363(remaining * 255L / Math.max(1, total), 0, 255);
    return view(1, progress);
  }

  /**
   * The first two values passed to view() are a display state and a 0..255 progress. Arrow-form
   * switch cases never fall through, so a case that does not return ends at the shared burnout,
   * low CE or ready result at the bottom.
   */
  @Override public int slotView(class_1309 l, Slot slot) {
    var data = Techniques.data(l);
    var s = state(l);
    long now = now(l);
    boolean burnout = data != null && data.burnout > 0;
    boolean lowCe = !burnout && data != null && data.ce < data.cost(cost(slot));
    switch (slot) {
      // Checked in priority order: active sign, repair, owned domain, burnout (can or cannot
      // repair), daily limit reached, then low CE.
      case DOMAIN -> {
        if (s.cast == Cast.VOID || s.cast == Cast.FLASH)
          return view(3, s.t * 255 / (s.cast == Cast.VOID ? VOID_CREATE : FLASH_FREEZE));
        if (s.cast == Cast.REPAIR) return view(2, s.t * 255 / Math.max(1, cfg().repairTicks));
        var domain = VoidDomain.owned(l.method_5667());
        // Shows the owned domain's remaining time as a share of its full length. Math.max(1, ...)
        // guards a zero length.
        if (domain != null) return view(3, domain.left() * 255
            / Math.max(1, domain.ticks()));
        // During burnout, display state 2 means the repair can start, which needs enough CE and a
        // positive repairTicks. Display state 4 means it cannot.
        if (burnout) return data.ce >= data.cost(cfg().repairCost)
            && cfg().repairTicks > 0 ? view(2, 0) : view(4, 0);
        if (dailyUsed(DAILY.get(l.method_5667()), now, cfg().voidDailyWindow) >= cfg().voidDailyMax)
          return view(4, 0);
        return lowCe ? view(5, 0) : view(0, 0);
      }
      case SKILL_1 -> {
        if (s.cast == Cast.BLUE) return view(3, s.t * 255 / BLUE_PAY);
        if (s.cast == Cast.MAX_BLUE) return view(2, s.t * 255 / MAX_PAY);
        int cooling = cooldown(s, CD_BLUE, cfg().blueCooldown, now);
        if (cooling >= 0) return cooling;
        // A full bar means orbs are still out, either regular ones or a live max orb.
        if (orbs(s) > 0 || s.maxBlue != null && !s.maxBlue.method_31481())
          return view(3, 255);
      }
      case SKILL_2 -> {
        // Capped at 255 because t keeps counting after the fire tick while the red cast is still
        // running.
        if (s.cast == Cast.RED) return view(2, Math.min(255, s.t * 255 / redFire(l)));
        if (s.cast == Cast.RED_CLOSE)
          return view(2, Math.min(255,
              s.t * 255 / redCloseFire(l)));
        if (s.cast == Cast.RED_CHANT) return view(2, s.t * 255 / RED_CHANT_FIRE);
        int cooling = cooldown(s, CD_RED, cfg().redCooldown, now);
        if (cooling >= 0) return cooling;
      }
      case SKILL_3 -> {
        if (s.cast == Cast.DASH) return view(3, s.t * 255 / DASH_MAX);
        if (s.cast == Cast.PUSH) return view(3, s.t * 255 / PUSH_END);
        int cooling = cooldown(s, CD_DASH, cfg().dashCooldown, now);
        if (cooling >= 0) return cooling;
      }
      case SKILL_4 -> {
        // The first half of the bar (0..128) shows forming. The second half shows lines. At t=15
        // the bar is 15*128/30 = 64, and once formed, 3 lines give 128 + 95 = 223.
        if (s.cast == Cast.PURPLE)
          return view(2, s.t < PURPLE_FORMED
              ? s.t * 128 / PURPLE_FORMED
              : 128 + Math.min(127, s.lines * 127 / PURPLE_LINE.length));
        int cooling = cooldown(s, CD_PURPLE, cfg().purpleCooldown, now);
        if (cooling >= 0) return cooling;
      }
    }
    return burnout ? view(4, 0) : lowCe
        ? view(5, 0) : view(0, 0);
  }

  /**
   * Prunes dead orbs as a side effect, so onInput, slotView and writeSync all see a count that
   * excludes them.
   */
  private static int orbs(State s) {
    s.orbs.removeIf(class_1297::method_31481);
    return s.orbs.size();
  }

  private static @Nullable BlueOrbEntity maxOrb(State s) {
    return s.maxBlue instanceof BlueOrbEntity b && !b.method_31481() && b.isMax() ? b : null;
  }

  /**
   * Live means a max orb exists and is not in phase 2.
   */
  static boolean maxBlueLive(State s) {
    return maxOrb(s) != null && maxOrb(s).phase() != 2;
  }

  /** Packs the max blue kind (0 none, 1 forming, 2 + orb phase) above a
   *  progress byte. */
  private static int maxBlueSync(State s) {
    // For example, forming at t=10 gives kind 1 and progress (30-10)/2 = 10, which packs to 1<<8 |
    // 10 = 266. A remnant orb gives kind 3. Progress is clamped to 0..255 so it never spills into
    // the kind bits.
    int kind = 0, progress = 0;
    var max = maxOrb(s);
    if (s.cast == Cast.MAX_BLUE) {
      kind = 1;
      progress = (MAX_PAY - s.t) / 2;
    } else if (max != null) {
      kind = 2 + max.phase();
      progress = (max.phase() == 0 ? max.pullTicks() - max.life
          : max.phase() == 1
              ? cfg().maxBlueRemnantTicks - max.life
              : 14 - max.life) / 2;
    }
    return kind << 8 | Math.max(0, Math.min(255, progress));
  }

  /**
   * The values go out in a fixed order, and the reader must consume them in the same order. The
   * flag bits are: 1 Infinity reason is 0, 2 broken, 4 staggered when the config turns Infinity
   * off on stagger, 8 ceOff, 16 burnout, 32 inside own domain, 64 max blue live, 128 inside the
   * domain or signing.
   */
  @Override public void writeSync(class_1309 holder, class_2540 out) {
    var s = state(holder);
    var data = Techniques.data(holder);
    long now = now(holder);
    int flags = (Infinity.reason(holder, data, s) == 0 ? 1 : 0)
        | (s.breakLeft > 0 ? 2 : 0)
        | (cfg().infinityOffWhenStaggered && Combat.staggered(holder) ? 4 : 0)
        | (s.ceOff ? 8 : 0)
        | (data != null && data.burnout > 0 ? 16 : 0);
    var domain = VoidDomain.owned(holder.method_5667());
    boolean field = domain != null && domain.contains(holder);
    flags |= (field ? 32 : 0)
        | (maxBlueLive(s) ? 64 : 0)
        | (field || s.cast == Cast.VOID || s.cast == Cast.FLASH ? 128 : 0);
    out.method_10804(flags);
    // Load is sent as a whole percentage, 0..100.
    out.method_10804(Math.round(class_3532.method_15363(s.load / Math.max(1, cfg().infinityLoadMax), 0, 1) * 100));
    out.method_10804(s.breakLeft);
    out.method_10804(orbs(s));
    out.method_10804(maxBlueSync(s));
    // Purple phase: 0 not casting purple, 1 forming, 2 formed, 3 locked. It is packed into bits 4
    // and up, purple lines into bits 0-3, and chant lines into bits 8 and up. A locked purple with
    // 3 lines sends 3<<4 | 3 = 51.
    int purrole = s.cast != Cast.PURPLE ? 0 : s.t < PURPLE_FORMED ? 1 : s.locked ? 3 : 2;
    // purple phase and lines share one value with the chant's line count
    int chiant = s.cast == Cast.RED_CHANT ? Math.min(3, s.lines) : 0;
    out.method_10804(purrole << 4 | (s.cast == Cast.PURPLE ? Math.min(4, s.lines) : 0)
        | chiant << 8);
    // Ticks left are clamped to 0.
    for (int cd : new int[]{CD_MAX_BLUE, CD_RED_CHANT, CD_PUSH}) // max blue / red chant / push cooldowns
      out.method_10804((int) Math.max(0, s.ready[cd] - now));
    out.method_10804(domain == null ? 0 : domain.left());
    var times = DAILY.get(holder.method_5667());
    int used = dailyUsed(times, now, cfg().voidDailyWindow);
    // Sends the seconds until the oldest in-window use expires, dividing ticks by 20. With
    // oldest=1000, window=1200 and now=1500, that is (1000+1200-1500)/20 = 35.
    int next = 0;
    if (times != null && used > 0) {
      long oldest = Long.MAX_VALUE;
      for (long at : times) if (at != Long.MIN_VALUE
          && now - at < cfg().voidDailyWindow) oldest = Math.min(oldest, at);
      // seconds until the oldest use expires
      next = (int) Math.max(0, (oldest + cfg().voidDailyWindow - now) / 20);
    }
    out.method_10804(used);
    out.method_10804(next);
    out.method_10804(s.cast == Cast.REPAIR ? s.t : 0);
  }

  /**
   * Key releases go to release() first. While a cast is active, the only thing accepted is a
   * queued dash. With an owned domain, the domain key only releases it. During burnout, only the
   * repair can start. Everything else runs through that slot's cooldown, CE and extra checks
   * before start().
   */
  @Override public void onInput(class_1309 l, Slot slot, boolean press, boolean alt) {
    var data = Techniques.data(l);
    var s = state(l);
    if (!press) { release(l, s, slot); return; }
    if (s.cast != null) {
      // a second dash press during a dash is queued
      if (slot == Slot.SKILL_3 && !alt && s.cast == Cast.DASH && playerDash(l)) s.dashQueued = true;
      return;
    }
    var c = cfg();
    var domain = VoidDomain.owned(l.method_5667());
    if (slot == Slot.DOMAIN && domain != null) {
      // Releasing works only from inside the domain while it is not collapsing. Otherwise the
      // press is denied.
      if (domain.contains(l) && !domain.collapsing()) domain.release();
      else deny(l, "domain");
      return;
    }
    if (data.burnout > 0) {
      // The plain domain key starts the repair during burnout. Any other key, or the alternate
      // domain key, is refused.
      if (slot == Slot.DOMAIN && !alt && c.repairTicks > 0) {
        if (data.ce >= data.cost(c.repairCost)) start(l, s, Cast.REPAIR, false);
        else deny(l, "ce");
        return;
      }
      deny(l, "burnout"); return;
    }
    long now = now(l);
    switch (slot) {
      case DOMAIN -> {
        // A sign blocked with "limit" gets its own message from VoidSign. Any other reason is
        // passed to deny as a message key.
        String blocked = VoidSign.blockedSign(l, alt);
        if (blocked != null) {
          if (blocked.equals("limit")) VoidSign.denyLimit(l);
          else deny(l, blocked);
          return;
        }
        // The retry cooldown is checked only after the sign is allowed, and before the CE cost.
        if (now < s.ready[CD_VOID_RETRY]) { deny(l, "wait"); return; }
        if (data.ce < data.cost(alt ? c.flashCost : c.voidCost)) { deny(l, "ce"); return; }
        start(l, s, alt ? Cast.FLASH : Cast.VOID, alt);
      }
      case SKILL_1 -> {
        if (alt) {
          // Max blue needs its cooldown to have passed and no live max orb.
          if (now < s.ready[CD_MAX_BLUE] || s.maxBlue != null && !s.maxBlue.method_31481()) { deny(l, "wait"); return; }
          if (data.ce < data.cost(c.maxBlueCost)) { deny(l, "ce"); return; }
          start(l, s, Cast.MAX_BLUE, true);
        } else {
          // Normal blue is refused once the live orb count reaches blueMaxOrbs, even with no
          // cooldown left.
          if (now < s.ready[CD_BLUE] || orbs(s) >= c.blueMaxOrbs) { deny(l, "wait"); return; }
          if (data.ce < data.cost(c.blueCost)) { deny(l, "ce"); return; }
          start(l, s, Cast.BLUE, false);
        }
      }
      case SKILL_2 -> {
        if (alt) {
          if (now < s.ready[CD_RED_CHANT]) { deny(l, "wait"); return; }
          if (data.ce < data.cost(c.redChantCost)) { deny(l, "ce"); return; }
          start(l, s, Cast.RED_CHANT, true);
        } else {
          if (now < s.ready[CD_RED]) { deny(l, "wait"); return; }
          if (data.ce < data.cost(c.redCost)) { deny(l, "ce"); return; }
          start(l, s, Cast.RED, false);
        }
      }
      case SKILL_3 -> {
        if (alt) {
          if (now < s.ready[CD_PUSH]) { deny(l, "wait"); return; }
          if (data.ce < data.cost(c.pushCost)) { deny(l, "ce"); return; }
          // push needs Infinity up
          if (!Infinity.active(l)) { deny(l, "noinf"); return; }
          start(l, s, Cast.PUSH, true);
        } else {
          if (now < s.ready[CD_DASH]) { deny(l, "wait"); return; }
          // A repeated air dash, with dashAir still set from an earlier one, is refused unless
          // playerDash allows chaining.
          if (!l.method_24828() && s.dashAir && !playerDash(l)) { deny(l, "wait"); return; }
          if (data.ce < data.cost(c.dashCost)) { deny(l, "ce"); return; }
          start(l, s, Cast.DASH, false);
        }
      }
      case SKILL_4 -> {
        if (now < s.ready[CD_PURPLE]) { deny(l, "wait"); return; }
        if (data.ce < data.cost(c.purpleCost)) { deny(l, "ce"); return; }
        start(l, s, Cast.PURPLE, false);
      }
      default -> {}
    }
  }

  /**
   * Only some releases matter. Blue and max blue fix their aim if holdAim is set. The sign and the
   * repair cancel if let go before they complete. Purple cancels or locks depending on whether it
   * has formed.
   */
  private static void release(class_1309 l, State s, Slot slot) {
    if (s.cast == null) return;
    if (slot == Slot.SKILL_1 && (s.cast == Cast.BLUE || s.cast == Cast.MAX_BLUE) && s.holdAim)
      Blue.fix(l, s, s.cast == Cast.MAX_BLUE);
    if (slot == Slot.DOMAIN && ((s.cast == Cast.VOID || s.cast == Cast.FLASH) && s.t < SIGN_DONE
        || s.cast == Cast.REPAIR && s.t < cfg().repairTicks))
      cancel(l, s);
    if (slot == Slot.SKILL_4 && s.cast == Cast.PURPLE) {
      // released before it formed: cancel; once formed the release locks it
      if (s.t < PURPLE_FORMED) cancel(l, s); else Purple.lock(l, s);
    }
  }

  /**
   * Dispatches to each cast's start handler. VOID and FLASH share VoidSign.start, which tells them
   * apart with the flash flag.
   */
  private static void start(class_1309 l, State s, Cast cast, boolean alt) {
    switch (cast) {
      case BLUE -> Blue.start(l, s);
      case DASH -> Blue.startDash(l, s);
      case RED -> Red.start(l, s);
      case PUSH -> Push.start(l, s, Techniques.data(l));
      case MAX_BLUE -> MaxBlue.start(l, s);
      case PURPLE -> Purple.start(l, s);
      case VOID, FLASH -> VoidSign.start(l, s, cast == Cast.FLASH);
      case REPAIR -> Repair.start(l, s);
      case RED_CHANT -> Red.startChant(l, s);
      default -> {}
    }
  }

  /** Shared cast entry. {@code move} is the movement speed modifier applied
   *  for the cast (0 = none). */
  static void begin(class_1309 l, State s, Cast cast, boolean alt, double move) {
    s.cast = cast; s.t = 0; s.alt = alt; s.dmg = 0;
    s.lines = 0; s.locked = false; s.targetId = -1;
    if (move != 0) {
      class_1324 a = l.method_5996(class_5134.field_23719);
      if (a != null) {
        // Any earlier modifier with this UUID is removed first, so the new amount replaces it.
        a.method_6200(MOD_SLOW);
        a.method_26835(new class_1322(MOD_SLOW, "quatero limitless", move,
            class_1322.class_1323.field_6331));
      }
    }
    if (l instanceof class_3222 sp) Techniques.sync(sp);
  }

  /**
   * A fixed UUID lets removeSlow find and remove exactly this modifier from any call.
   */
  private static final UUID MOD_SLOW = UUID.fromString("0f6d3c52-7a1e-4b8e-9d42-5e3b1c7a9f21");

  private static void removeSlow(class_1309 l) {
    class_1324 a = l.method_5996(class_5134.field_23719);
    if (a != null) a.method_6200(MOD_SLOW);
  }

  /** Ends the current cast without cancel effects. */
  static void finish(class_1309 l, State s) {
    s.cast = null; s.dmg = 0;
    removeSlow(l);
    if (l instanceof class_3222 sp) Techniques.sync(sp);
  }

  /**
   * The cancel effects run while s.cast is still set, because cancelFx switches on it. Only after
   * that does finish clear it.
   */
  static void cancel(class_1309 l, State s) {
    cancelFx(l, s);
    finish(l, s);
  }

  private static void cancelFx(class_1309 l, State s) {
    if (s.cast == null) return;
    switch (s.cast) {
      case BLUE -> Blue.cancel(l, s);
      case RED, RED_CLOSE -> Red.cancel(l, s);
      case PUSH -> Push.cancel(l, s);
      case MAX_BLUE -> MaxBlue.cancel(l, s);
      case PURPLE -> Purple.cancel(l, s);
      case VOID, FLASH -> VoidSign.cancel(l, s);
      case REPAIR -> Repair.cancel(l, s);
      case RED_CHANT -> Red.cancelChant(l, s);
      default -> {}
    }
  }

  /**
   * Only players get feedback: an action-bar message with key "message.quatero.deny." plus why,
   * and a sound. For other entities it does nothing.
   */
  static void deny(class_1309 l, String why) {
    if (l instanceof class_3222 sp) {
      sp.method_7353(
          class_2561.method_43471("message.quatero.deny." + why), true);
      sp.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
    }
  }

  /**
   * Runs in order: Infinity, Sight, fists, then the cast. t is incremented before tickCast.
   * dashAir is cleared last, once the entity is on the ground.
   */
  @Override public void tick(class_1309 l, JujutsuData data) {
    var s = state(l);
    Infinity.tick(l, data, s);
    Sight.tick(l, s);
    if (!s.fists.isEmpty()) Blue.tickFists(l, data, s);
    if (s.cast != null) {
      s.t++;
      tickCast(l, data, s);
    }
    if (s.dashAir && l.method_24828()) s.dashAir = false;
  }

  /**
   * Both checks run before dispatch, so a cast cancelled here does not get its own tick that turn.
   */
  private static void tickCast(class_1309 l, JujutsuData data, State s) {
    // burnout and stagger cancel every cast except the repair
    if (data.burnout > 0 && s.cast != Cast.REPAIR) { cancel(l, s); return; }
    if (Combat.staggered(l) && s.cast != Cast.REPAIR) { cancel(l, s); return; }
    switch (s.cast) {
      case BLUE -> Blue.tick(l, data, s);
      case DASH -> Blue.tickDash(l, data, s);
      case RED, RED_CHANT, RED_CLOSE -> Red.tick(l, data, s);
      case PUSH -> Push.tick(l, s);
      case MAX_BLUE -> MaxBlue.tick(l, data, s);
      case PURPLE -> Purple.tick(l, data, s);
      case VOID, FLASH -> VoidSign.tick(l, data, s);
      case REPAIR -> Repair.tick(l, data, s);
      default -> {}
    }
  }

  /**
   * Returning false cancels the damage. A source whose attacker is suspended by Infinity always
   * deals none, and entities that do not hold Infinity are not affected.
   */
  private static boolean allowDamage(class_1309 l, class_1282 src, float amount) {
    if (Infinity.suspended(src.method_5526())) return false;
    if (!Infinity.holder(l)) return true;
    var s = state(l);
    float techRaw = GojoNpcBrain.techRaw(l, src, amount);
    boolean allowed = Infinity.allowDamage(l, s, src, techRaw);
    // a pulse clashing with the void sign does not count as cast damage
    var clashing = Quatero.CONFIG.clashEnabled && s.cast == Cast.VOID && src.method_48789(JujutsuTags.PULSE);
    // Hits during a cast add to the interrupt total whether or not Infinity lets them through.
    // Self-inflicted damage and a pulse clashing with the void sign are the exceptions.
    if (s.cast != null && src.method_5529() != l && !clashing) addCastDamage(l, techRaw);
    return allowed;
  }

  /** Accumulates damage taken during a cast and cancels once it passes the
   *  interrupt threshold; close red cancels on any hit, and the repair is
   *  pushed back instead of cancelled. */
  static void addCastDamage(class_1309 l, float raw) {
    var s = peek(l);
    if (s == null || s.cast == null || raw <= 0) return;
    if (s.cast == Cast.REPAIR) {
      if (raw >= cfg().gojoCastInterruptDamage) Repair.pushBack(l, s);
      return;
    }
    s.dmg += raw;
    if (s.cast == Cast.RED_CLOSE) { cancel(l, s); return; }
    if (s.dmg < cfg().gojoCastInterruptDamage) return;
    switch (s.cast) {
      case BLUE -> cancel(l, s);
      case RED -> { if (s.t < redFire(l)) cancel(l, s); } // wind-up only
      case MAX_BLUE -> cancel(l, s);
      case PURPLE, RED_CHANT -> cancel(l, s);
      case VOID, FLASH -> { if (s.t < SIGN_DONE) cancel(l, s); } // only before the sign completes
      default -> {}
    }
  }
}
