package net.quatero.jujutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.quatero.Quatero;
import net.quatero.combat.Fb1230Break;
import net.quatero.combat.Fb1231Break;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5354;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Duel Talisman.
 *
 * <p>Use it on one mob, then on another: the two fight until one of them dies, the fight runs
 * past its time limit, or the pair is lost. The owner is told the result. Players can never be
 * picked.
 *
 * <p>The fight is tracked by entity id with server-clock timeouts, and both fighters are
 * released when it ends.
 */
public final class Duel {

  private Duel() {}

  public static final class_1792 TALISMAN =
      class_2378.method_10230(
          class_7923.field_41178,
          Quatero.id("duel_talisman"),
          new TalismanItem(new class_1792.class_1793().method_7889(1)));

  /** A first pick lapses after this long (30 s @ 20 tps) so a forgotten pick never latches on. */
  public static final int EXPIRE = 600;

  /**
   * Hard cap on a fight's age, 10 minutes at 20 tps; the fight ends once age passes it, at 12010
   * after 1201 checks.
   */
  public static final int MAX_FIGHT = 12000;
  /**
   * Fight work runs only on server ticks divisible by this, so age, missing and apart each grow by
   * 10 per check.
   */
  public static final int EVERY = 10;
  /** Ticks a fighter may be missing before the fight is called lost. */
  public static final int GRACE = 60;
  /** Ticks a separated pair waits to reconverge before the fight is called lost (30 s @ 20 tps). */
  public static final int UNREACHABLE = 600;

  /** Ids of fighters that truly died, so a vanish is never mis-scored as a kill. */
  private static final Set<UUID> DIED = new HashSet<>();

  /** Translation key of the last message sent to a player. */
  public static String lastSaid = "";

  // First pick is remembered per player and expires on its own.
  private static final Map<UUID, Sel> SEL = new HashMap<>(); // player -> selection
  private static final List<Fight> FIGHTS = new ArrayList<>();
  private static boolean inited;

  private static final class Fight {
    final UUID a, b, owner;
    String world; // followed across travel
    final long start;
    long age;
    int missing; // ticks a fighter has not been found loaded as a mob
    int apart; // ticks the pair has been beyond contact range
    class_2561 nameA, nameB; // captured while loaded, kept while a fighter is unloaded
    Fight(final UUID a, final UUID b, final UUID owner, final String world, final long t0) {
      this.a = a; this.b = b; this.owner = owner; this.world = world; this.start = t0;
    }
  }

  private record Sel(UUID mob, String world, long at) {}

  public static void init() {
    // Registration must happen once; a second init would double every tick and death handler.
    if (inited) return;
    inited = true;
    ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060)
        .register(e -> e.method_45421(TALISMAN));
    ServerTickEvents.END_SERVER_TICK.register(Duel::tick);
    // Clear all state when the server stops so a new world never inherits fights or selections.
    ServerLifecycleEvents.SERVER_STOPPED
        .register(s -> clear());
    // Deaths are recorded only for current fighters, so DIED never collects unrelated mobs.
    ServerLivingEntityEvents.AFTER_DEATH
        .register((e, src) -> { if (fightOf(e.method_5667()) != null) DIED.add(e.method_5667()); });
  }

  public static void clear() {
    SEL.clear();
    FIGHTS.clear();
    DIED.clear();
  }

  // Find one fight side by UUID across worlds. With the "duel" break on, only the fight's own
  // world is searched.
  private static @Nullable class_1297 find(final MinecraftServer server, final Fight f, final UUID id) {
    final boolean on = Fb1230Break.on("duel");
    for (final class_3218 w : server.method_3738()) {
      // With the break on, a fighter that crossed worlds stays unfound until f.world follows it.
      if (on && !wk(w).equals(f.world)) continue;
      final class_1297 e = w.method_14190(id);
      // The first world holding the id wins; null when it is loaded in none.
      if (e != null) return e;
    }
    return null;
  }

  // Live fight count and whether two entities are paired in one fight.
  public static int fights() { return FIGHTS.size(); }

  public static boolean paired(final class_1297 x, final class_1297 y) {
    if (FIGHTS.isEmpty() || x == null || y == null) return false;
    final UUID a = x.method_5667(), b = y.method_5667();
    // Order-insensitive: (x, y) and (y, x) match the same fight.
    for (final Fight f : FIGHTS)
      if ((f.a.equals(a) && f.b.equals(b)) || (f.a.equals(b) && f.b.equals(a))) return true;
    return false;
  }

  private static @Nullable Fight fightOf(final UUID id) {
    for (final Fight f : FIGHTS) if (f.a.equals(id) || f.b.equals(id)) return f;
    return null;
  }

  /**
   * Dimension key as a string, stored in Fight.world and Sel.world and compared with equals.
   */
  private static String wk(final class_1937 w) {
    return w.method_27983().method_29177().toString();
  }

  private static void say(final class_1657 p, final String key, final Object... args) {
    lastSaid = key;
    p.method_7353(class_2561.method_43469(key, args), true);
  }

  private static void glow(final class_1297 e, final boolean on) {
    if (e != null && e.method_5805()) e.method_5834(on);
  }

  public static class_1269 pick(final class_3222 user, final class_1297 entity) {
    if (!(entity instanceof class_1309)) return class_1269.field_5811;
    // Players can never be a duel pick; only mobs may fight.
    if (entity instanceof class_1657) {
      say(user, "item.quatero.duel_talisman.noPlayer");
      return class_1269.field_5812;
    }
    if (!(entity instanceof class_1308 mob)) {
      say(user, "item.quatero.duel_talisman.noMob");
      return class_1269.field_5812;
    }
    // Sneak-click clears the first pick.
    if (user.method_5715()) {
      clearSel(user, true);
      return class_1269.field_5812;
    }
    // Clicking a fighter stops its fight.
    final Fight f0 = fightOf(mob.method_5667());
    // Any player's click stops it, not only the owner's.
    if (f0 != null) { stop(user.method_5682(), f0, user); return class_1269.field_5812; }

    final long now = user.method_37908().method_8510();
    Sel s = SEL.get(user.method_5667());
    // Lapse a stale first pick: a forgotten selection expires instead of latching on forever.
    if (s != null && now - s.at > EXPIRE) { drop(user, s); s = null; }
    if (s != null && s.world.equals(wk(user.method_37908()))) {
      final class_1297 first = ((class_3218) user.method_37908()).method_14190(s.mob);
      if (first != null && first.method_5805() && fightOf(first.method_5667()) == null) {
        // Picking the selected mob a second time cancels the selection instead of starting a
        // self-fight.
        if (first == mob) { clearSel(user, true); return class_1269.field_5812; }
        SEL.remove(user.method_5667());
        start(user, (class_1308) first, mob);
        return class_1269.field_5812;
      }
      s = null; // first died, unloaded or is fighting: treat this as a fresh first pick
    }
    if (s != null) drop(user, s); // cross-world re-pick: drop the old one, first-pick here
    SEL.put(user.method_5667(), new Sel(mob.method_5667(), wk(user.method_37908()), now));
    mob.method_5834(true); // visible while selected
    say(user, "item.quatero.duel_talisman.first", mob.method_5477());
    return class_1269.field_5812;
  }

  private static void drop(final class_1657 user, final Sel s) {
    SEL.remove(user.method_5667());
    unglow(user.method_5682(), s);
  }

  // Turn off a selection's glow in the world it was made in, unless the mob is now fighting.
  private static void unglow(@Nullable final MinecraftServer server, final Sel s) {
    if (server == null || fightOf(s.mob) != null) return;
    for (final class_3218 w : server.method_3738())
      if (s.world.equals(wk(w))) glow(w.method_14190(s.mob), false);
  }

  public static void clearSel(final class_3222 user, final boolean tell) {
    final Sel s = SEL.get(user.method_5667());
    if (s != null) { drop(user, s); if (tell) say(user, "item.quatero.duel_talisman.cleared"); }
    else if (tell) say(user, "item.quatero.duel_talisman.none");
  }

  private static void start(final class_3222 user, final class_1308 a, final class_1308 b) {
    a.method_5834(true);
    b.method_5834(true);
    final Fight f = new Fight(a.method_5667(), b.method_5667(), user.method_5667(), wk(user.method_37908()),
        user.method_37908().method_8510());
    f.nameA = a.method_5477(); f.nameB = b.method_5477();
    FIGHTS.add(f);
    // A death mark left under either id would score this new fight as a kill on its first check.
    DIED.remove(a.method_5667());
    DIED.remove(b.method_5667());
    retarget(a, b);
    say(user, "item.quatero.duel_talisman.start", a.method_5477(), b.method_5477());
  }

  private static void retarget(final class_1308 a, final class_1308 b) {
    a.method_5980(b);
    b.method_5980(a);
    // Mobs that can get angry also point their anger at the foe.
    if (a instanceof class_5354 ta) ta.method_29513(b.method_5667());
    if (b instanceof class_5354 tb) tb.method_29513(a.method_5667());
  }

  private static void release(final class_1297 e) {
    if (e instanceof class_1308 m) {
      m.method_5980(null);
      // Mobs that can get angry also drop their anger.
      if (m instanceof class_5354 tm) tm.method_29922();
      glow(m, false);
    }
  }

  private static void stop(final MinecraftServer server, final Fight f, @Nullable final class_1657 user) {
    // Removed first; find still works afterward because it reads only the fight's fields.
    FIGHTS.remove(f);
    release(find(server, f, f.a));
    release(find(server, f, f.b));
    if (user != null) say(user, "item.quatero.duel_talisman.stop");
  }

  // Mobs without an attack damage attribute, and passive mobs that cannot get angry, have no
  // attack of their own, so the duel drives their chase and strikes.
  private static boolean needsMelee(final class_1308 m) {
    // No attack damage attribute at all means the mob cannot strike unaided.
    if (!m.method_6127().method_27306(class_5134.field_23721)) return true;
    return m instanceof class_1296 && !(m instanceof class_5354);
  }

  // Every EVERY ticks: expire stale first picks, then advance each fight and call its result.
  private static void tick(final MinecraftServer server) {
    final long now = server.method_3780();
    // Gating on the server tick count keeps every fight on the same 10-tick rhythm.
    if (now % EVERY != 0) return;
    // First-pick timers: a pick that never gets its second target lapses on its own.
    for (final var it = SEL.entrySet().iterator(); it.hasNext(); ) {
      final var en = it.next();
      final class_3222 u = server.method_3760().method_14602(en.getKey());
      final Sel s = en.getValue();
      // The owner is offline, so the pick is dropped without a message.
      if (u == null) { it.remove(); unglow(server, s); continue; }
      if (u.method_37908().method_8510() - s.at > EXPIRE) {
        it.remove();
        unglow(server, s);
        say(u, "item.quatero.duel_talisman.expired");
      }
    }
    final boolean sw = Fb1230Break.on("duel");
    // Iterate over a copy because end removes fights from FIGHTS inside the loop.
    for (final Fight f : new ArrayList<>(FIGHTS)) {
      f.age += EVERY;
      final class_1297 ea = find(server, f, f.a), eb = find(server, f, f.b);
      if (ea != null) f.nameA = ea.method_5477();
      if (eb != null) f.nameB = eb.method_5477(); // kept fresh while loaded
      // A side counts as dead once its death was seen, or, with the duel break on, once it is gone.
      final boolean deadA = DIED.contains(f.a) || (ea instanceof class_1309 la && la.method_29504()) || (sw && !(ea != null && ea.method_5805()));
      final boolean deadB = DIED.contains(f.b) || (eb instanceof class_1309 lb && lb.method_29504()) || (sw && !(eb != null && eb.method_5805()));
      final class_3222 owner = server.method_3760().method_14602(f.owner);
      if (deadA || deadB || f.age > MAX_FIGHT) { // the max fight length caps every duel
        end(f, ea, eb);
        if (owner != null) {
          if (!deadA && !deadB) say(owner, "item.quatero.duel_talisman.timeout");
          else if (deadA && deadB) say(owner, "item.quatero.duel_talisman.draw");
          else say(owner, "item.quatero.duel_talisman.win", deadA ? f.nameB : f.nameA);
        }
        continue;
      }
      // The instanceof test also rejects null, so an unloaded side lands here.
      if (!(ea instanceof class_1308 ma) || !(eb instanceof class_1308 mb)) {
        // A side is not loaded as a mob: wait out the grace, then call the fight lost.
        f.missing += EVERY;
        // GRACE 60 ends the fight once missing reaches 70, after seven checks in a row.
        if (f.missing > GRACE) {
          end(f, ea, eb);
          if (owner != null) say(owner, "item.quatero.duel_talisman.lost");
        }
        continue;
      }
      // Only an unbroken absence counts; one check with both present restarts the grace.
      f.missing = 0; // both back in view, reset the missing counter
      // A cross-dimension pair is suspended until both are back in one world.
      if (ma.method_37908() != mb.method_37908()) continue;
      // Keeps the fight's world current, so find with the duel break on searches where the pair
      // now is.
      f.world = wk(ma.method_37908());
      // Out of contact range counts toward UNREACHABLE, unless the duelapart break is on.
      final boolean sep = ma.method_5858(mb) > 1600.0 || Math.abs(ma.method_23318() - mb.method_23318()) > 12.0;
      // Any check back in range resets the count, so the pair must stay apart for the whole span.
      f.apart = sep && !Fb1231Break.on("duelapart") ? f.apart + EVERY : 0;
      // UNREACHABLE 600 ends the fight at 610, after 61 separated checks in a row.
      if (f.apart > UNREACHABLE) { // cannot reach the foe in time: the duel is unachievable
        end(f, ma, mb);
        if (owner != null) say(owner, "item.quatero.duel_talisman.lost");
        continue;
      }
      // Targets are reapplied each check so the mobs' own goals don't drift onto other targets.
      retarget(ma, mb);
      melee(ma, mb, now);
      melee(mb, ma, now);
    }
  }

  // Close a fight: forget it and free both fighters.
  private static void end(final Fight f, @Nullable final class_1297 ea, @Nullable final class_1297 eb) {
    FIGHTS.remove(f); DIED.remove(f.a); DIED.remove(f.b); release(ea); release(eb);
  }

  // Walk a mob that has no attack of its own to its foe and strike once a second when in reach.
  private static void melee(final class_1308 me, final class_1308 foe, final long now) {
    if (!needsMelee(me)) return; // the mob's own goals do the fighting
    me.method_5942().method_6335(foe, 1.2); // close the gap
    // Here now is always a multiple of 10, so now % 20 passes every second check, one strike per
    // 20 ticks; the 5.0 limit is about 2.24 blocks on squared distance.
    if (now % 20 != 0 || me.method_5858(foe) > 5.0) return;
    me.method_6104(class_1268.field_5808);
    // Attribute damage is used when present, but never less than 2.0.
    final float dmg =
        me.method_6127().method_27306(class_5134.field_23721)
            ? (float) me.method_26825(class_5134.field_23721)
            : 2.0F;
    foe.method_5643(
        me.method_48923().method_48812(me),
        Math.max(dmg, 2.0F));
  }

  // The talisman itself; picks and clears are handled on the server.
  public static final class TalismanItem extends class_1792 {
    public TalismanItem(final class_1792.class_1793 s) { super(s); }

    @Override
    public class_1269 method_7847(
        final class_1799 stack, final class_1657 user, final class_1309 e, final class_1268 h) {
      if (user.method_37908().field_9236) {
        return e instanceof class_1657 ? class_1269.field_5811 : class_1269.field_5812;
      }
      return user instanceof class_3222 sp ? pick(sp, e) : class_1269.field_5811;
    }

    @Override
    public class_1271<class_1799> method_7836(final class_1937 world, final class_1657 user, final class_1268 hand) {
      // Sneak-use (into the air) clears a first pick.
      if (!world.field_9236 && user.method_5715() && user instanceof class_3222 sp) {
        clearSel(sp, true);
        return class_1271.method_22427(user.method_5998(hand));
      }
      return class_1271.method_22430(user.method_5998(hand));
    }
  }

}
