/*
 * Runs a boss curse that, while wild, builds a shrine with offering props around it and a linked
 * ring of boundary stakes, then fights from inside the sanctum they mark out. Once bound to an
 * owner it instead anchors the sanctum on a movable branch and heals the owner's other spirits.
 * The server tick builds any missing props, counts down skill cooldowns, refreshes the sanctum
 * armor modifier and regeneration, pulls the god back home through the leash and drives eating.
 * fight() runs the phase machine for whip, stomp, roots, fence and the big tatari, and stalk()
 * picks the next move. Every sanctum check goes through the shared field object, whose center and
 * radius switch between shrine and branch with ownership; prop UUIDs, the built flags and home are
 * saved to NBT, and the static ALLIES set lets watchDamage mark whoever attacks an allied god or
 * its owner.
 */
package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.tech.RootBind;
import net.quatero.survival.curse.tech.RootFence;
import net.quatero.survival.curse.tech.Sanctum;
import net.quatero.survival.curse.tech.TatariMark;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Maps the phase bytes it uses (WINDUP, BITE, TATARI and the rest) onto the land god's moves in
 * fight() and onto its clips in animation(); the phase timer is read through phaseTicks().
 */
public class LandGod extends BossCurse {
      /**
       * Steady states such as idle, walk, exposed, recover and stun loop, while the strike clips
       * play once and hold their last frame.
       */
      static final RawAnimation IDLE_A = anim("idle", true);
      static final RawAnimation WALK_A = anim("walk", true);
      static final RawAnimation STOMP_WINDUP_A = anim("stomp_windup", false);
      static final RawAnimation STOMP_A = anim("stomp", false);
      static final RawAnimation WHIP_WINDUP_A = anim("whip_windup", false);
      static final RawAnimation WHIP_A = anim("whip", false);
      static final RawAnimation TATARI_A = anim("tatari", false);
      static final RawAnimation EXPOSED_A = anim("exposed", true);
      static final RawAnimation RECOVER_A = anim("recover", true);
      static final RawAnimation STUN_A = anim("stun", true);
      static final RawAnimation DEATH_A = anim("death", false);
   static final RawAnimation EAT_A = anim("eat", false);
   static final RawAnimation EAT_STAGGER_A = anim("eat_stagger", false);
   static final RawAnimation ROOTS_A = anim("roots", false);
   static final RawAnimation FENCE_A = anim("fence", false);
   static final RawAnimation AWAKEN_A = anim("awaken", false);

   /**
    * Builds the clip key by prefixing the short name, so "stomp" becomes
    * "animation.land_god.stomp".
    */
   private static RawAnimation anim(String n, boolean loop) {
      return loop ? RawAnimation.begin().thenLoop("animation.land_god." + n) : RawAnimation.begin().thenPlayAndHold("animation.land_god." + n);
   }

   public static final int CUE_BIG = 1;
   /** Armor modifier id for the sanctum bonus (or penalty outside it). */
   private static final UUID SHRINE_ARMOR = UUID.fromString("4e5a3a00-d4b0-4060-8000-5a3a4e5ad4b0");
   /** Allied gods watching damage to themselves and their owners. Weak,
    * so a discarded god drops out on the next gc. */
   static final Set<LandGod> ALLIES = Collections.newSetFromMap(new WeakHashMap<>());

   /**
    * Set by build(), or by bindSpirit for a summon that needs no shrine. It stops the tick from
    * building again, and it makes center() report the shrine position for a wild god.
    */
   private boolean built;
   /** Whether the boundary stakes were built; a built shrine without them
    * gets them on the next tick. */
   private boolean stakesDone;
   /**
    * Records whether a stomp or a whip led into RECOVER, which picks stompRecoverTicks or
    * whipRecoverTicks.
    */
   private boolean lastStomp;
   /**
    * True while the leash is walking the god home. fight() skips every phase except TATARI,
    * EXPOSED and AWAKEN during that time.
    */
   private boolean returning;
   /** Ally big tatari is once per summon; reset in bindSpirit. */
   private boolean usedBig;
   /**
    * Melee cooldown, decremented only inside fight(). It is rolled between cooldownMin and
    * cooldownMax when RECOVER ends.
    */
   private int cooldown;
   private int rootCd;
   private int fenceCd;
   /**
    * Starts at -1, so the decrement skips it and the bigCd == 0 check in stalk never fires. It
    * stays that way until onStage, bindSpirit, a fence or setCooldowns sets it.
    */
   private int bigCd = -1;
   private int eatCd;
   /**
    * Consecutive ticks spent outside the sanctum; reset to zero on the first tick back inside and
    * by startEat.
    */
   private int awayTicks;

   /** Allied movement: the branch won't be re-rooted more than once per
    * allyMoveEvery ticks. */
   private int moveCd;
   /** Allied gifts: at most one offering per allyOfferEvery ticks. */
   private int offerCd;
   /**
    * UUID of the shrine prop, turned back into an entity through prop(), which yields null once
    * the prop is gone.
    */
   private @Nullable UUID shrine;
   /** The branch prop anchoring the sanctum while owned (null otherwise). */
   private @Nullable UUID branch;
   /**
    * Offering picked by startEat; cleared when the meal ends, is cut off or loses its target.
    */
   private @Nullable UUID eatTarget;
   /**
    * Every offering spawned by build(). Ids stay in the list after their prop dies or is eaten, so
    * the gap between this list and offerings() is brokenOfferings().
    */
   private final List<UUID> offerings = new ArrayList<>();
   private final List<UUID> stakes = new ArrayList<>();
   /**
    * The god's own position when build() ran. shrinePos() falls back to it once the shrine prop is
    * gone.
    */
   private @Nullable class_243 home;
   /** Fixed stake positions; null falls back to a ring around the shrine. */
   private @Nullable List<class_243> stakeSpots;

   /**
    * Foe captured when roots or fence started. The strike keeps aiming at it while it lives, even
    * if the main target changes meanwhile.
    */
   private @Nullable class_1309 skillFor;
   /** Damage taken while chewing; reset when a bite starts. Reaching
    * eatInterrupt of max health breaks off the meal. */
   private float eatTaken;

   /**
    * Live adapter handed to Sanctum. Each call recomputes center and radius, so switching between
    * wild and owned moves the sanctum without building a new field.
    */
   private final Sanctum.Field field = new Sanctum.Field() {
      public class_243 center() { return LandGod.this.center(); }
      public double radius() { return LandGod.this.radius(); }
      public class_1309 god() { return LandGod.this; }
      public boolean ally() { return LandGod.this.owned(); }
   };

   // observability
   public int stomps, whips, tataris, tatariHits, tatariCovered, coreHits, returns;
   /**
    * offeringsAlive stays -1 until the first 10-tick refresh in the server tick.
    */
   public int offeringsAlive = -1, eats, eatInterrupts;
   public int roots, rootHits, fences;
   public int offeringsBroken, offers, branchMoves;
   /** Measurement for whoever's balancing eats/tataris. */
   public float lastEatHeal, lastTatariDamage;

   /**
    * Read on every call, so config changes reach all later lookups; the constructor and
    * attributes() read it only once.
    */
   static CurseConfig cfg() {
      return Curses.CONFIG;
   }

   public LandGod(class_1299<? extends LandGod> type, class_1937 world) {
      super(type, world);
      CurseConfig.LandGod c = cfg().landGod;
      applyStats(c.hp, c.speed, c.armor, c.xp);
   }

   /**
    * Health, speed, armor and the stomp damage come from config when the attribute set is built;
    * the other three attributes are fixed constants.
    */
   public static class_5132.class_5133 attributes() {
      CurseConfig.LandGod c = cfg().landGod;
      return class_1588.method_26918()
         .method_26868(class_5134.field_23716, c.hp)
         .method_26868(class_5134.field_23719, c.speed)
         .method_26868(class_5134.field_23721, c.stomp)
         .method_26868(class_5134.field_23724, c.armor)
         .method_26868(class_5134.field_23725, 4.0)
         .method_26868(class_5134.field_23717, 32.0)
         .method_26868(class_5134.field_23718, 0.9);
   }

   @Override
   public boolean method_5747(float dist, float mul, class_1282 src) {
      // takes no fall damage
      return false;
   }

   /**
    * Returns the prop only on a server world when the UUID resolves to a living LandGodProp. A
    * null id, the client side, a missing entity, a wrong type or a dead prop all give null.
    */
   private @Nullable LandGodProp prop(@Nullable UUID u) {
      return u == null || !(method_37908() instanceof class_3218 w) || !(w.method_14190(u) instanceof LandGodProp p) || !p.method_5805() ? null : p;
   }

   public @Nullable LandGodProp shrine() {
      return prop(shrine);
   }

   public @Nullable LandGodProp branch() {
      return prop(branch);
   }

   /** The shrine's position, or where the god was built once the shrine is gone. */
   public @Nullable class_243 shrinePos() {
      LandGodProp s = shrine();
      return s != null ? s.method_19538() : home;
   }

   /**
    * Keeps list order and drops props that are dead, missing or already eaten, so a meal shrinks
    * this list at once.
    */
   public List<LandGodProp> offerings() {
      List<LandGodProp> out = new ArrayList<>();
      if (method_37908() instanceof class_3218 w) {
         for (UUID u : offerings) {
            if (w.method_14190(u) instanceof LandGodProp p && p.method_5805() && !p.eaten()) out.add(p);
         }
      }
      return out;
   }

   public List<LandGodProp> stakes() {
      List<LandGodProp> out = new ArrayList<>();
      if (method_37908() instanceof class_3218 w) {
         for (UUID u : stakes) {
            if (w.method_14190(u) instanceof LandGodProp p && p.method_5805()) out.add(p);
         }
      }
      return out;
   }

   /**
    * Eaten offerings count as broken too. For example, 4 spawned with one eaten and one destroyed
    * gives 4 - 2 = 2; Math.max keeps the result from going below zero.
    */
   public int brokenOfferings() {
      return Math.max(0, offerings.size() - offerings().size());
   }

   /**
    * Only a wild god is shielded, and only while at least one offering still stands.
    */
   public boolean shielded() {
      return !owned() && !offerings().isEmpty();
   }

   public @Nullable String shieldKey() {
      return "land_god";
   }

   /** Fixed stake positions; fewer than three fall back to the default ring. */
   public void setStakeSpots(@Nullable List<class_243> spots) {
      // Copies the list so the caller's later edits have no effect. A list of two spots becomes
      // null, and the default ring is used.
      this.stakeSpots = spots != null && spots.size() >= 3 ? new ArrayList<>(spots) : null;
   }

   public int build() {
      // Set before the world check, so the tick never retries build() even when no server world is
      // available.
      built = true;
      if (!(method_37908() instanceof class_3218 w)) return 0;
      CurseConfig.LandGod c = cfg().landGod;
      home = method_19538();
      // Horizontal direction from the god's yaw, scaled by -2.5, which puts the shrine 2.5 blocks
      // behind where the god faces.
      class_243 s = class_243.method_1030(0, method_36454()).method_1021(-2.5);
      class_243 at = standNear(w, method_19538().method_1019(s), 2);
      // With no footing nearby, the shrine goes on the god's own position.
      if (at == null) at = method_19538();

      LandGodProp sh = Curses.LAND_GOD_SHRINE.method_5883(w);
      // If spawning the shrine entity fails, shrine stays null, but offerings and stakes are still
      // laid around the same point.
      if (sh != null) {
         sh.method_5808(at.field_1352, at.field_1351, at.field_1350, method_36454(), 0.0F);
         sh.setGod(method_5667());
         sh.setMission(mission());
         w.method_8649(sh);
         shrine = sh.method_5667();
      }

      offerings.clear();
      // spread evenly around the shrine, rotated 45 degrees off its facing
      int n = Math.max(0, c.offerings);
      for (int i = 0; i < n; i++) {
         // The angle follows the same sine/cosine convention as yaw, so 0 degrees points along +z.
         // With yaw 0 and n = 4, offerings sit at 45, 135, 225 and 315 degrees.
         double a = Math.toRadians(method_36454() + 45.0F + i * 360.0 / n);
         class_243 want = at.method_1031(-Math.sin(a) * c.offeringRing, 0.0, Math.cos(a) * c.offeringRing);
         class_243 p = standNear(w, want, 2);
         // if the spot is blocked, try 60% of the way toward the shrine
         if (p == null) p = standNear(w, at.method_1019(want.method_1020(at).method_1021(0.6)), 2);
         // A spot with no footing even at 60% is skipped, so fewer than c.offerings may exist. The
         // return value counts only those actually placed.
         if (p == null) continue;
         LandGodProp o = Curses.LAND_GOD_OFFERING.method_5883(w);
         if (o == null) continue;
         // Each offering is turned to face the shrine.
         o.method_5808(p.field_1352, p.field_1351, p.field_1350, yawTo(p, at), 0.0F);
         o.setGod(method_5667());
         o.setMission(mission());
         w.method_8649(o);
         offerings.add(o.method_5667());
      }

      // The stake ring is centered on the shrine spot with shrineRange as its radius, not centered
      // on the god.
      buildStakes(at, c.shrineRange, stakeSpots);

      Sanctum.open(field);
      return offerings.size();
   }

   /** Rebuilds all stakes. A spots list wins outright over the measured ring. */
   private void buildStakes(class_243 at, double radius, @Nullable List<class_243> spots) {
      // Set before the world check, like built, so the tick does not keep retrying.
      stakesDone = true;
      if (!(method_37908() instanceof class_3218 w)) return;
      // Discards any live old stakes first, so a rebuild never leaves two rings.
      for (LandGodProp old : stakes()) old.method_31472();
      stakes.clear();
      List<class_243> ring = new ArrayList<>();
      if (spots != null) {
         ring.addAll(spots);
         // sort by angle around the center so neighbours link in polygon order
         ring.sort(Comparator.comparingDouble((class_243 p) -> Math.atan2(p.field_1350 - at.field_1350, p.field_1352 - at.field_1352)));
      } else {
         // evenly spaced, rotated 22.5 degrees off the god's facing
         int n = Math.max(3, cfg().landGod.stakes);
         for (int i = 0; i < n; i++) {
            double a = Math.toRadians(method_36454() + 22.5 + i * 360.0 / n);
            ring.add(at.method_1031(-Math.sin(a) * radius, 0.0, Math.cos(a) * radius));
         }
      }
      // spawn all first, then link each stake to the next one
      List<LandGodProp> made = new ArrayList<>();
      for (class_243 want : ring) {
         // Given spots are used exactly as passed. Ring points are snapped with standNear and
         // skipped without footing, which can leave gaps and shorten the linked loop.
         class_243 p = spots != null ? want : standNear(w, want, 2);
         if (p == null) continue;
         LandGodProp st = Curses.LAND_GOD_STAKE.method_5883(w);
         if (st == null) continue;
         st.method_5808(p.field_1352, p.field_1351, p.field_1350, yawTo(p, at), 0.0F);
         st.setGod(method_5667());
         st.setMission(mission());
         w.method_8649(st);
         made.add(st);
         stakes.add(st.method_5667());
      }
      // Links each stake to the next and the last back to the first, closing the polygon. Two
      // stakes point at each other, and a single stake gets null.
      for (int i = 0; i < made.size(); i++) {
         made.get(i).setNext(made.size() >= 2 ? made.get((i + 1) % made.size()) : null);
      }
   }

   /**
    * Yaw in degrees looking from one point toward another. Toward +z gives atan2(0, 1) = 0, and
    * toward +x gives atan2(-1, 0) = -90.
    */
   static float yawTo(class_243 from, class_243 to) {
      return (float) Math.toDegrees(Math.atan2(-(to.field_1352 - from.field_1352), to.field_1350 - from.field_1350));
   }

   /** Nearest spot within the given ring distance that has solid ground
    * below and two free blocks to stand in, or null. */
   static @Nullable class_243 standNear(class_1937 w, class_243 want, int tries) {
      // Searches square shells of growing size around the block, from the block itself out to
      // tries. In each column it checks heights in the order 0, +1, -1, out to ±3. The first cell
      // with a solid collision shape below and two empty cells gives its bottom-center point; with
      // tries 2 that is at most 25 columns times 7 heights.
      class_2338 c = class_2338.method_49638(want);
      for (int r = 0; r <= tries; r++) {
         for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
               // Skips cells inside the shell, which smaller radii already checked.
               if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
               for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
                  class_2338 p = c.method_10069(dx, dy, dz);
                  if (w.method_8320(p.method_10074()).method_26220(w, p.method_10074()).method_1110()) continue;
                  if (!w.method_8320(p).method_26220(w, p).method_1110()) continue;
                  if (!w.method_8320(p.method_10084()).method_26220(w, p.method_10084()).method_1110()) continue;
                  return class_243.method_24955(p);
               }
            }
         }
      }
      return null;
   }

   /** Sanctum center: the branch when owned, the shrine once built,
    * otherwise null. */
   public @Nullable class_243 center() {
      // An owned god with no branch has no center, and every check that needs center() then treats
      // the sanctum as absent.
      if (owned()) {
         LandGodProp b = branch();
         return b == null ? null : b.method_19538();
      }
      return built ? shrinePos() : null;
   }

   public double radius() {
      return owned() ? cfg().landGod.allyRange : cfg().landGod.shrineRange;
   }

   public boolean inSanctum(class_1297 e) {
      return Sanctum.inside(field, e);
   }

   public Sanctum.Field field() { return field; }

   /** Armor bonus from the sanctum; a wild god outside it loses armor. */
   public float armorNow() {
      // Gives 0 with no center. Inside, a wild god gets shrineArmor plus offeringArmor per
      // standing offering; for example, 4 + 2 × 3 offerings = 10.
      CurseConfig.LandGod c = cfg().landGod;
      if (center() == null) return 0.0F;
      boolean in = inSanctum(this);
      if (owned()) return in ? c.allyArmor : 0.0F;
      if (in) return c.shrineArmor + c.offeringArmor * offerings().size();
      // outside its sanctum a wild god is weakened
      return -c.outsideArmorCut;
   }

   public float regenNow() {
      CurseConfig.LandGod c = cfg().landGod;
      // No regeneration outside the sanctum or without a center. An owned god gets allyRegen
      // regardless of offerings.
      if (center() == null || !inSanctum(this)) return 0.0F;
      return owned() ? c.allyRegen : c.shrineRegen + c.offeringRegen * offerings().size();
   }

   @Override
   protected byte stageFor(float hp) {
      // Compares absolute health with stage2At, not a fraction of max health.
      return hp <= cfg().landGod.stage2At ? (byte) 1 : (byte) 0;
   }

   @Override
   protected void onStage(byte from, byte to, int cause) {
      // Cause 2 is the value bindSpirit passes to raiseStage, so a summoned god enters stage 2
      // without the awaken scene. Dropping back to stage 0, death and being gripped also do
      // nothing.
      if (to < 1 || cause == 2 || !this.method_5805() || gripped()) return;
      CurseConfig.LandGod c = cfg().landGod;
      this.method_5942().method_6340();
      // The first big tatari waits bigTatariFirst ticks, and a pending fence is pulled to at most
      // 60 ticks away.
      this.bigCd = c.bigTatariFirst;
      this.fenceCd = Math.min(this.fenceCd, 60);
      this.eatTarget = null;
      setPhase(AWAKEN);
      this.method_5783(Curses.S_LANDGOD_KODAMA, 1.6F, 0.8F);
      this.method_5783(Curses.S_LANDGOD_MASK, 1.4F, 0.7F);
   }

   /**
    * Server-side upkeep. Everything below is skipped on the client, while gripped and once dead.
    */
   protected void method_5958() {
      super.method_5958();
      if (this.method_37908().field_9236 || gripped() || !this.method_5805()) {
         return;
      }

      CurseConfig.LandGod c = cfg().landGod;

      // a wild god builds its shrine on its first tick
      if (!built && !owned()) {
         build();
      }
      // Repairs a built wild god whose stakes were never made, using the shrine's current position
      // as the center.
      if (built && !stakesDone && !owned() && shrine() != null) {
         buildStakes(shrine().method_19538(), c.shrineRange, stakeSpots);
      }

      // Ally upkeep runs before the cooldowns tick, so moveCd and offerCd are read before this
      // tick's decrement.
      if (owned()) allyTick(c);

      if (rootCd > 0) rootCd--;
      if (fenceCd > 0) fenceCd--;
      if (bigCd > 0) bigCd--;
      if (eatCd > 0) eatCd--;
      if (moveCd > 0) moveCd--;
      if (offerCd > 0) offerCd--;

      if (this.field_6012 % 10 == 0) {
         offeringsAlive = offerings().size();
         // Every 10 ticks the modifier is removed and re-added with the current armorNow(), so the
         // bonus follows sanctum membership and offering count. A zero value leaves no modifier at
         // all.
         class_1324 a = this.method_5996(class_5134.field_23724);
         if (a != null) {
            a.method_6200(SHRINE_ARMOR);
            float s = armorNow();
            if (s != 0.0F) a.method_26835(new class_1322(SHRINE_ARMOR, "land_god_sanctum", s, class_1322.class_1323.field_6328));
         }
      }

      if (this.field_6012 % 20 == 0) {
         // Re-registers the sanctum every second, heals by regenNow() when below max health, and
         // resyncs tatari marks within 48 blocks.
         Sanctum.open(field);
         if (this.method_6032() < this.method_6063()) {
            float regen = regenNow();
            if (regen > 0.0F) this.method_6025(regen);
         }
         // periodically resync tatari marks around it
         if (this.method_37908() instanceof class_3218 w) {
            TatariMark.resyncAround(w, this.method_19538(), 48.0);
         }
      }

      // The leash runs every tick, whatever the phase and whether or not there is a target.
      leash(c);

      byte p = phase();
      // Eating phases are driven here rather than in fight(), where their case does nothing.
      if (p == EAT_GO || p == EAT) {
         eatTick(c);
      } else if (p == FLINCH) {
         // eat stagger: stand still, then resume
         this.method_5942().method_6340();
         // The stagger lasts eatStagger ticks, then the god goes back to stalking or idles if it
         // has no target.
         if (phaseTicks() >= c.eatStagger) setPhase(method_5968() != null ? STALK : IDLE);
      } else if (p == AWAKEN && method_5968() == null && phaseTicks() >= c.awakenTicks) {
         // awakening with no target falls back to idle
         setPhase(IDLE);
      }
   }

   /** Walks back to the sanctum center after staying outside too long. */
   private void leash(CurseConfig.LandGod c) {
      class_243 anchor = center();
      if (anchor == null) return;

      byte p = phase();
      double leash = radius();

      if (inSanctum(this)) {
         awayTicks = 0;
      } else {
         awayTicks++;
      }

      // A return is not started while casting the big tatari, eating or awakening. awayTicks keeps
      // counting, so it starts as soon as that phase ends.
      if (!returning && awayTicks >= c.returnAfterTicks && p != TATARI && p != EAT_GO && p != EAT && p != AWAKEN) {
         returning = true;
         returns++;
      }
      if (returning) {
         // Arrival threshold on squared distance: min(16, r²/4). A radius of 6 gives 9, so within
         // 3 blocks; a radius of 10 gives 25, capped at 16, so within 4 blocks.
         if (method_5707(anchor) <= Math.min(16.0, leash * leash * 0.25)) {
            returning = false;
         } else if (this.field_6012 % 10 == 0) {
            // Re-paths home every 10 ticks at speed 1.25 rather than every tick.
            this.method_5942().method_6337(anchor.field_1352, anchor.field_1351, anchor.field_1350, 1.25);
         }
      }
   }

   public boolean returning() { return returning; }

   /**
    * On death, kills every live prop and clears the tatari marks this god left on the server.
    */
   public void method_6078(class_1282 src) {
      super.method_6078(src);
      if (this.method_37908() instanceof class_3218 w) {
         for (LandGodProp p : props()) p.method_5768();
         TatariMark.clearFrom(this.method_5667(), w.method_8503());
      }
   }

   /**
    * Collects live offerings, stakes, shrine and branch; dead or missing ones are left out.
    */
   private List<LandGodProp> props() {
      List<LandGodProp> out = new ArrayList<>(offerings());
      out.addAll(stakes());
      LandGodProp s = shrine();
      if (s != null) out.add(s);
      LandGodProp b = branch();
      if (b != null) out.add(b);
      return out;
   }

   /** Unloading keeps the props; a permanent removal takes them along. */
   public void method_5650(class_1297.class_5529 reason) {
      // Always leaves ALLIES and closes the sanctum. Props and marks are removed only for
      // destroying reasons other than the one excluded constant.
      ALLIES.remove(this);
      Sanctum.close(field);
      if (reason.method_31486() && reason != class_1297.class_5529.field_26998 && this.method_37908() instanceof class_3218 w) {
         for (LandGodProp p : props()) p.method_31472();
         TatariMark.clearFrom(this.method_5667(), w.method_8503());
      }
      super.method_5650(reason);
   }

   protected void fight(class_1309 t) {
      CurseConfig.LandGod c = cfg().landGod;
      int ticks = phaseTicks();
      // Cooldown ticks down before the return check, so it keeps falling while walking home.
      if (cooldown > 0) cooldown--;

      byte p = phase();
      // while returning home it doesn't fight
      if (returning && p != TATARI && p != EXPOSED && p != AWAKEN) return;

      // The default case covers STALK, IDLE and any other phase not listed, and sends them all to
      // stalk().
      switch(p) {
         case WINDUP:
            this.method_5942().method_6340();
            face(t);
            if (ticks >= startup(c.whipWindupTicks)) {
               // Horizontal unit vector from the god's current angle; targets are tested against
               // it in the flat x–z plane.
               class_243 u = class_243.method_1030(0, this.method_43078());
               double cos = Math.cos(Math.toRadians((double)c.whipHalfAngle));

               for (class_1309 v : around(c.whipRange)) {
                  class_243 to = new class_243(v.method_23317() - this.method_23317(), 0.0, v.method_23321() - this.method_23321());
                  // Cone test: the cosine between facing and target must be at least
                  // cos(whipHalfAngle); a 60-degree half angle means cos ≥ 0.5. A target standing
                  // almost on the god's center is always hit.
                  if (to.method_1027() < 1.0E-4 || (u.field_1352 * to.field_1352 + u.field_1350 * to.field_1350) / to.method_1033() >= cos) {
                     if (strike(v, c.whip, 0.6)) whips++;
                  }
               }

               this.method_5783(Curses.S_LANDGOD_WHIP, 1.3F, 1.0F);
               lastStomp = false;
               // BITE is the whip's 10-tick follow-through before RECOVER.
               setPhase(BITE);
            }
            break;
         default:
            stalk(t, c);
            break;
         case BITE:
            this.method_5942().method_6340();
            if (ticks >= 10) {
               setPhase(RECOVER);
            }
            break;
         case RECOVER:
            this.method_5942().method_6340();
            if (ticks >= (lastStomp ? c.stompRecoverTicks : c.whipRecoverTicks)) {
               // Rolls the melee cooldown inclusively; min 20 and max 40 gives 20 + nextInt(21),
               // so 20 to 40. The Math.max keeps the bound positive if max is below min.
               cooldown = c.cooldownMin + this.field_5974.method_43048(Math.max(1, c.cooldownMax - c.cooldownMin + 1));
               setPhase(STALK);
            }
            break;
         case HEAVY_WINDUP:
            this.method_5942().method_6340();
            face(t);
            if (ticks >= startup(c.stompWindupTicks)) {

               // The stomp hits every foe in radius, with no facing check, unlike the whip.
               for (class_1309 v : around((double)c.stompRadius)) {
                  if (strike(v, c.stomp, 0.9)) stomps++;
               }

               this.method_5783(Curses.S_LANDGOD_STOMP, 1.5F, 1.0F);
               lastStomp = true;
               setPhase(HEAVY_LEAP);
            }
            break;
         case HEAVY_LEAP:
            this.method_5942().method_6340();
            if (ticks >= 8) {
               setPhase(RECOVER);
            }
            break;
         case AWAKEN:
            this.method_5942().method_6340();
            face(t);
            if (ticks >= c.awakenTicks) {
               setPhase(STALK);
            }
            break;
         case TATARI:
            this.method_5942().method_6340();
            face(t);
            if (ticks >= c.bigTatariTicks) {
               bigTatari();
               // After the blast the anchor's glow is switched off, and the god stays in EXPOSED
               // for exposedTicks.
               LandGodProp anchor = owned() ? branch() : shrine();
               if (anchor != null) anchor.glow(false);
               this.method_5783(Curses.S_LANDGOD_MASK, 1.2F, 1.0F);
               setPhase(EXPOSED);
            }
            break;
         case EXPOSED:
            this.method_5942().method_6340();
            if (ticks >= c.exposedTicks) {
               setPhase(STALK);
            }
            break;
         case FLINCH:
         case EAT_GO:
         case EAT:
            break;
         case ROOTS:
            this.method_5942().method_6340();
            {
               // Falls back to the current target if the captured foe has died.
               class_1309 skillTarget = skillFor != null && skillFor.method_5805() ? skillFor : t;
               face(skillTarget);
               int strike = startup(c.rootWindupTicks);
               // The strike fires only on the exact tick equal to the startup, so it happens once
               // per cast.
               if (ticks == strike) eruptRoot(skillTarget, c);
               if (ticks >= strike + c.rootRecoverTicks) {
                  setPhase(STALK);
               }
               break;
            }
         case FENCE:
            this.method_5942().method_6340();
            {
               class_1309 skillTarget = skillFor != null && skillFor.method_5805() ? skillFor : t;
               face(skillTarget);
               int strike = startup(c.fenceWindupTicks);
               if (ticks == strike) raiseFence(skillTarget, c);
               if (ticks >= strike + c.fenceRecoverTicks) {
                  setPhase(STALK);
               }
               break;
            }
      }
   }

   private void stalk(class_1309 t, CurseConfig.LandGod c) {
      if (phase() != STALK) setPhase(STALK);
      this.method_5988().method_6226(t, 30.0F, 30.0F);

      // Straight-line distance, despite the name. It is compared directly with block ranges such
      // as stompFrom, whipRange and 12.
      double d2 = this.method_5739(t);
      boolean inSanctum = inSanctum(t);

      // stage 2: big tatari whenever it's off cooldown (an ally only once per summon)
      if (stage() >= 1 && bigCd == 0 && (!owned() || !usedBig) && center() != null) {
         startBig(t);
         return;
      }

      // a wild god at low health goes to eat an offering
      if (!owned() && method_6032() <= method_6063() * c.eatAt && eatCd <= 0) {
         LandGodProp food = nearestOffering();
         if (food != null) {
            startEat(food);
            return;
         }
      }

      // close in until within stomp reach
      if (this.phaseTicks() % 5 == 1) {
         // Re-paths every 5 ticks and stops at 80% of stompFrom; for example, stompFrom 5 halts
         // the approach within 4 blocks.
         if (d2 > c.stompFrom * 0.8) {
            this.method_5942().method_6335(t, 1.0);
         } else {
            this.method_5942().method_6340();
         }
      }

      // Needs the melee cooldown over and line of sight. Fences need stage 2, a foe inside the
      // sanctum and 12 blocks or less; roots need the foe inside the sanctum and within radius +
      // 2.
      if (cooldown <= 0 && this.method_6057(t)) {
         // roots and fences only target foes inside the sanctum
         if (stage() >= 1 && fenceCd <= 0 && inSanctum && d2 <= 12.0) {
            startSkill(t, FENCE);
         } else if (rootCd <= 0 && inSanctum && d2 <= radius() + 2.0) {
            startSkill(t, ROOTS);
         } else if (d2 <= c.stompFrom) {
            setPhase(HEAVY_WINDUP);
         } else if (d2 <= c.whipRange) {
            setPhase(WINDUP);
         }
      }
   }

   /**
    * Sets the skill's own cooldown and counter when it starts, not when it lands.
    */
   private void startSkill(class_1309 t, byte phase) {
      CurseConfig.LandGod c = cfg().landGod;
      skillFor = t;
      this.method_5942().method_6340();
      if (phase == ROOTS) { rootCd = c.rootEvery; roots++; }
      else { fenceCd = c.fenceEvery; fences++; }
      // Passes through STALK first, so casting the same skill again is still a real phase change.
      if (phase() == phase) setPhase(STALK);
      setPhase(phase);
   }

   private List<class_1309> around(double r) {
      List<class_1309> out = new ArrayList<>();

      // Box search r blocks out horizontally and 2 vertically, then trimmed to a true sphere of
      // radius r and to foes.
      for (class_1309 v : this.method_37908().method_8390(class_1309.class, this.method_5829().method_1009(r, 2.0, r), (e) -> e != this && e.method_5805())) {
         if (!(this.method_5858(v) > r * r) && foeOf(v)) {
            out.add(v);
         }
      }

      return out;
   }

   /** Its own props and roots are never foes, nor are creative or
    * spectator players. Owned, a foe is anything it may harm that isn't
    * a spirit of the same owner; wild, anything but another wild curse. */
   boolean foeOf(class_1309 v) {
      if (v == this || v instanceof LandGodProp || v instanceof LandGodRoot) {
         return false;
      }
      if (v instanceof class_1657 p && (p.method_7337() || p.method_7325())) {
         return false;
      }
      return owned() ? canHarm(v) && (!(v instanceof CurseEntity c) || !c.sameOwner(this)) : !(v instanceof CurseEntity c && !c.owned());
   }

   private void eruptRoot(class_1309 t, CurseConfig.LandGod c) {
      // Bails out if the target died or stopped being a foe during the windup.
      if (!(this.method_37908() instanceof class_3218 w) || !t.method_5805() || !foeOf(t)) {
         return;
      }

      LandGodRoot r = Curses.LAND_GOD_ROOT.method_5883(w);
      if (r == null) {
         return;
      }

      class_243 p = t.method_19538();
      // Snaps the root to the ground under the target; a NaN result keeps the target's own height.
      double y = GroundSnap.y(w, p.field_1352, p.field_1351, p.field_1350, 6.0, GroundSnap.Fluid.STOP);
      if (!Double.isNaN(y)) {
         p = new class_243(p.field_1352, y, p.field_1350);
      }

      r.method_5808(p.field_1352, p.field_1351, p.field_1350, this.field_5974.method_43057() * 360.0F, 0.0F);
      // Lives two ticks longer than the bind it holds.
      r.setLife(c.rootBindTicks + 2);
      w.method_8649(r);
      w.method_43128(null, p.field_1352, p.field_1351, p.field_1350, Curses.S_LANDGOD_ROOT, class_3419.field_15251, 1.3F, 0.95F + this.field_5974.method_43057() * 0.1F);
      if (this.field_5974.method_43057() < 0.5F) {
         w.method_43128(null, p.field_1352, p.field_1351, p.field_1350, Curses.S_LANDGOD_KODAMA, class_3419.field_15251, 0.8F, 1.0F + this.field_5974.method_43057() * 0.2F);
      }

      // a target in iframes only gets a withered root
      Combat.State live = Combat.peek(t);
      // A target in iframes gets a withered root and no damage.
      if (live != null && live.iframes > 0) {
         r.withered(1);
         return;
      }

      strike(t, c.rootDamage, 0.0);
      // If the bind takes, horizontal speed is zeroed, only downward vertical speed is kept, and
      // velocity is flagged as changed; otherwise the root withers.
      if (t.method_5805() && RootBind.apply(t, c.rootBindTicks, r)) {
         rootHits++;
         t.method_18800(0.0, Math.min(0.0, t.method_18798().field_1351), 0.0);
         t.field_6037 = true;
      } else {
         r.withered(0);
      }
   }

   private void raiseFence(class_1309 t, CurseConfig.LandGod c) {
      if (!(this.method_37908() instanceof class_3218 w) || !t.method_5805() || !foeOf(t)) {
         return;
      }

      class_243 a = t.method_19538();
      // The cage is created first so each pillar's id can be added to it.
      RootFence.Cage cage = RootFence.close(t, a, c.fenceRadius, c.fenceTicks, this);
      int n = Math.max(3, c.fenceCount);

      for (int i = 0; i < n; i++) {
         // Pillars are spread evenly with up to 10 degrees of random jitter; n = 6 places them
         // about every 60 degrees.
         double ang = Math.toRadians((double)i * 360.0 / (double)n + this.field_5974.method_43057() * 10.0F);
         class_243 p = a.method_1031(Math.cos(ang) * c.fenceRadius, 0.0, Math.sin(ang) * c.fenceRadius);
         class_243 base = standNear(w, p, 1);
         // Without footing, the raw ring point is used and then ground-snapped below.
         if (base == null) base = p;
         // snap pillars to the ground
         double by = GroundSnap.y(w, base.field_1352, base.field_1351 + 0.5, base.field_1350, 6.5, GroundSnap.Fluid.STOP);
         if (!Double.isNaN(by)) base = new class_243(base.field_1352, by, base.field_1350);
         LandGodRoot pillar = Curses.LAND_GOD_ROOT_PILLAR.method_5883(w);
         if (pillar == null) continue;
         pillar.method_5808(base.field_1352, base.field_1351, base.field_1350, yawTo(base, a), 0.0F);
         pillar.setLife(c.fenceTicks + 2);
         w.method_8649(pillar);
         cage.pillars.add(pillar.method_5667());
      }

      w.method_43128(null, a.field_1352, a.field_1351, a.field_1350, Curses.S_LANDGOD_ROOT, class_3419.field_15251, 1.6F, 0.8F);
      w.method_43128(null, a.field_1352, a.field_1351, a.field_1350, Curses.S_LANDGOD_KODAMA, class_3419.field_15251, 1.1F, 0.9F);
      // in stage 2 a fence readies the big tatari (an ally only if unused)
      if (stage() >= 1 && (owned() ? !usedBig : bigCd <= 300)) bigCd = 0;
   }

   /**
    * Compares squared distances and keeps the first on ties; null when no offering stands.
    */
   private @Nullable LandGodProp nearestOffering() {
      LandGodProp best = null;
      double bd = Double.MAX_VALUE;
      for (LandGodProp o : offerings()) {
         double d = o.method_5858(this);
         if (d < bd) {
            bd = d;
            best = o;
         }
      }
      return best;
   }

   private void startEat(LandGodProp o) {
      // eatCd starts when the walk starts, so a failed walk still costs the whole cooldown.
      // Clearing returning and awayTicks stops the leash from pulling against the walk.
      eatTarget = o.method_5667();
      eatCd = cfg().landGod.eatEvery;
      returning = false;
      awayTicks = 0;
      setPhase(EAT_GO);
   }

   /** In-house door for the debug verb. */
   public void debugEat(LandGodProp o) {
      startEat(o);
   }

   private void eatTick(CurseConfig.LandGod c) {
      int ticks = phaseTicks();
      // Phase to fall back to: STALK with a target, otherwise IDLE.
      byte next = method_5968() != null ? STALK : IDLE;

      if (owned()) {
         // an ally only plays the eating pose; a target cuts it short
         method_5942().method_6340();
         // An owned god only holds the pose, ending after eatTicks or at once when a target
         // appears.
         if (ticks >= c.eatTicks || method_5968() != null) setPhase(next);
         return;
      }

      LandGodProp target = eatTarget == null ? null : prop(eatTarget);
      if (target != null && target.eaten()) target = null;

      if (phase() == EAT_GO) {
         // walk to a spot beside the offering, giving up after eatWalkMax ticks
         if (target == null || ticks > c.eatWalkMax) {
            eatTarget = null;
            setPhase(next);
            return;
         }
         class_243 standoff = new class_243(method_23317() - target.method_23317(), 0, method_23321() - target.method_23321());
         // Aims 1.3 blocks out from the offering toward the god. If the god stands on the
         // offering, it uses the offering's facing direction instead.
         class_243 doorAt = target.method_19538().method_1019(standoff.method_1027() < 1.0E-4 ? class_243.method_1030(0, target.method_36454()) : standoff.method_1029().method_1021(1.3));
         double gap = this.method_23317() - target.method_23317();
         double gapZ = this.method_23321() - target.method_23321();
         // Within 1.75 blocks it starts the bite. Within 3.5 blocks it steers straight at doorAt
         // without pathfinding. Farther away it re-paths every 5 ticks at speed 1.2.
         if (gap * gap + gapZ * gapZ <= 1.75 * 1.75) {
            this.method_5942().method_6340();
            faceTo(target.method_19538());
            eatTaken = 0.0F;
            setPhase(EAT);
            this.method_5783(Curses.S_LANDGOD_EAT, 1.3F, 1.0F);
         } else if (gap * gap + gapZ * gapZ <= 3.5 * 3.5) {
            this.method_5942().method_6340();
            this.method_5962().method_6239(doorAt.field_1352, doorAt.field_1351, doorAt.field_1350, 1.0);
         } else if (ticks % 5 == 0) {
            this.method_5942().method_6337(doorAt.field_1352, doorAt.field_1351, doorAt.field_1350, 1.2);
         }
         return;
      }

      // phase 54: chewing; enough damage taken meanwhile breaks it off
      this.method_5942().method_6340();
      // An offering destroyed mid-bite ends the meal without healing.
      if (target == null) {
         eatTarget = null;
         setPhase(next);
         return;
      }

      faceTo(target.method_19538());

      // the offering is picked up partway into the bite
      if (ticks == 8) target.setGrabbed(true);

      // Interrupt threshold is a share of max health; 400 max with eatInterrupt 0.15 breaks off
      // after 60 damage. The offering is released and a LAND_EAT packet with flag 1 is sent.
      if (this.eatTaken >= this.method_6063() * c.eatInterrupt) {
         eatInterrupts++;
         eatTarget = null;
         target.setGrabbed(false);
         int pid = target.method_5628(), gid = this.method_5628();
         Net.around(this, CurseNet.LAND, b -> {
            b.writeByte(CurseNet.LAND_EAT);
            b.method_10804(pid);
            b.method_10804(gid);
            b.writeByte(1);
         });
         setPhase(FLINCH);
         return;
      }

      if (ticks >= c.eatTicks) {
         float before = this.method_6032();
         // heals a share of max health
         this.method_6025(this.method_6063() * c.eatHeal);
         lastEatHeal = this.method_6032() - before;
         eats++;
         target.eaten(this);
         eatTarget = null;
         setPhase(next);
      }
   }

   private void faceTo(class_243 p) {
      // Sets all three yaw values so the body, head and facing turn together.
      float yaw = yawTo(this.method_19538(), p);
      this.method_36456(yaw);
      this.method_5636(yaw);
      this.method_5847(yaw);
   }

   /** An offering was destroyed; the breaker becomes the target if it has none. */
   void offeringBroken(LandGodProp o, @Nullable class_1309 by) {
      this.offeringsBroken++;
      // The breaker becomes the target only if it is alive, a foe, targetable and the god has no
      // target yet.
      if (by != null && by.method_5805() && foeOf(by) && this.method_18395(by) && this.method_5968() == null) {
         this.method_5980(by);
      }
   }

   private void startBig(class_1309 t) {
      // Restarts the big tatari cooldown from bigTatariEvery when the cast begins.
      bigCd = cfg().landGod.bigTatariEvery;
      // an ally spends its one big tatari here
      if (owned()) usedBig = true;
      this.method_5942().method_6340();
      setPhase(TATARI);
   }

   /** In-house door for the debug verb. */
   public void debugSkill(class_1309 t, boolean fence) {
      startSkill(t, fence ? FENCE : ROOTS);
   }

   /** In-house door for the debug verb. */
   public void debugBigTatari(class_1309 t) {
      startBig(t);
   }

   /** Where the mask sits: high up on the body. */
   public class_243 maskPos() {
      // The mask sits at 86% of the god's height; a height of 4 puts it 3.44 above the feet.
      return this.method_19538().method_1031(0.0, (double)this.method_17682() * 0.86, 0.0);
   }

   /** Center of the big tatari: the branch while owned, the shrine while
    * wild, otherwise the god itself. */
   public class_243 tatariCenter() {
      LandGodProp a = owned() ? branch() : shrine();
      return a != null ? a.method_19538() : this.method_19538();
   }

   /** Whether blocks or its own offerings, shrine or branch stand between
    * the mask and the target's eyes. */
   public boolean covered(class_1309 v) {
      class_243 eye = maskPos(), to = v.method_33571();
      // Any block-shape hit between mask and eyes counts as cover; only a ray that misses
      // everything leaves the target open.
      if (this.method_37908().method_17742(new class_3959(eye, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783() != class_239.class_240.field_1333) {
         return true;
      }
      // Offerings, shrine and branch block the ray by their bounding boxes. Stakes are not in this
      // list.
      List<LandGodProp> seals = new ArrayList<>(offerings());
      LandGodProp s = shrine();
      if (s != null) seals.add(s);
      LandGodProp b = branch();
      if (b != null) seals.add(b);
      for (LandGodProp p : seals) {
         if (p.method_5829().method_992(eye, to).isPresent()) {
            return true;
         }
      }
      return false;
   }

   void bigTatari() {
      CurseConfig.LandGod c = cfg().landGod;
      tataris++;
      class_243 t = tatariCenter();
      double r = c.tatariRadius, r2 = r * r;
      // Looks up the tatari damage type so the blast carries that type, with the god as both
      // source and attacker.
      class_6880.class_6883 tag = this.method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(TatariMark.TATARI);

      // Box reaches tatariRadius horizontally and 6 vertically, then is trimmed to a 3D sphere
      // around tatariCenter().
      for (class_1309 v : this.method_37908().method_8390(class_1309.class, new class_238(t, t).method_1009(r, 6.0, r), (e) -> e != this && e.method_5805())) {
         if (!(v.method_5707(t) > r2) && foeOf(v)) {
            if (covered(v)) {
               tatariCovered++;
               continue;
            }
            // Marked foes take markTatariMul times the damage; 20 × 1.5 = 30. lastTatariDamage
            // holds the last value computed, even when the hit does not land.
            float dmg = c.tatari * (TatariMark.count(v) > 0 ? c.markTatariMul : 1.0F);
            lastTatariDamage = dmg;
            if (v.method_5643(new class_1282((class_6880) tag, this, this), dmg)) {
               tatariHits++;
            }
         }
      }

      this.method_5783(Curses.S_LANDGOD_TATARI_HIT, 2.0F, 1.0F);
   }

   // ── allied mode ──────────────────────────────────────────────────────

   public void bindSpirit(@Nullable UUID owner, long family) {
      // The server-side setup below is skipped on the client.
      super.bindSpirit(owner, family);
      if (this.method_37908().field_9236) {
         return;
      }

      // A summon is marked built so no shrine is made. Its one big tatari is re-armed, and
      // raiseStage with cause 2 moves it to stage 2 without the awaken scene.
      if (owner != null) {
         // a summoned god needs no shrine
         built = true;
         usedBig = false;
         bigCd = cfg().landGod.bigTatariFirst;
         ALLIES.add(this);
         raiseStage((byte) 1, 2);
      } else {
         // Unbinding takes the god out of ALLIES so its attackers are no longer marked.
         ALLIES.remove(this);
      }
   }

   /** Owned upkeep: keep the branch where the owner holds it and heal the
    * owner's other spirits inside the sanctum. */
   private void allyTick(CurseConfig.LandGod c) {
      class_1309 owner = ownerEntity();
      if (owner == null) return;

      LandGodProp b = branch();
      // A missing branch is placed at the god's feet, and the rest waits for the next tick.
      if (b == null) {
         placeBranch(this.method_19538());
         return;
      }

      class_243 want = spiritHold();
      // With no held point, the owner's spirits are told to focus on the current branch, and the
      // branch stays put.
      if (want == null) {
         spiritOrder(spiritFocus(), b.method_19538());
         want = b.method_19538();
      }
      // The branch moves only when the wanted point is more than 2.5 blocks away and moveCd allows
      // it. Otherwise the owner sees the wait in whole seconds, rounded up: 21 ticks gives (21 +
      // 19) / 20 = 2.
      if (want.method_1025(b.method_19538()) > 2.5 * 2.5) {
         if (moveCd <= 0) {
            moveCd = c.allyMoveEvery;
            branchMoves++;
            placeBranch(want);
         } else {
            if (owner instanceof class_1657 p) {
               p.method_7353(class_2561.method_43469("msg.quatero.land_god.branch_wait", new Object[]{(moveCd + 19) / 20}), true);
            }
            spiritOrder(spiritFocus(), b.method_19538());
         }
      }

      // Spirit healing runs once a second and only on a server world.
      if (this.field_6012 % 20 != 0 || !(this.method_37908() instanceof class_3218 server)) {
         return;
      }

      class_243 a = b.method_19538();
      // Heals the owner's other curses that are inside the sanctum and below max health, by
      // allySpiritRegen each.
      for (CurseEntity c2 : server.method_8390(CurseEntity.class, new class_238(a, a).method_1009(c.allyRange, 6.0, c.allyRange), (e) -> e != this && this.sameOwner(e))) {
         if (Sanctum.inside(field, c2) && c2.method_6032() < c2.method_6063()) {
            c2.method_6025(c.allySpiritRegen);
         }
      }
   }

   private void placeBranch(class_243 at) {
      if (!(this.method_37908() instanceof class_3218 w)) {
         return;
      }

      // The old branch is discarded first, so at most one branch exists.
      LandGodProp old = branch();
      if (old != null) {
         old.method_31472();
      }

      class_243 seat = standNear(w, at, 2);
      if (seat == null) {
         seat = at;
      }
      LandGodProp b = Curses.LAND_GOD_BRANCH.method_5883(w);
      if (b == null) {
         return;
      }

      class_1309 owner = ownerEntity();
      b.method_5808(seat.field_1352, seat.field_1351, seat.field_1350, owner != null ? yawTo(seat, owner.method_19538()) : this.method_36454(), 0.0F);
      b.setGod(this.method_5667());
      w.method_8649(b);
      branch = b.method_5667();
      // Stakes are rebuilt around the branch at allyRange as a default ring; any fixed spots are
      // ignored for allies.
      buildStakes(seat, cfg().landGod.allyRange, null);
      Sanctum.open(field);
      spiritOrder(spiritFocus(), seat);
      w.method_43128(null, seat.field_1352, seat.field_1351, seat.field_1350, Curses.S_LANDGOD_BELL, class_3419.field_15254, 1.2F, 0.9F);
   }

   /** The owner's food offering heals it. Returns false while on cooldown. */
   public boolean offer(class_1657 owner, class_1799 offer, LandGodProp bowl) {
      CurseConfig.LandGod c = cfg().landGod;
      // A refused offering costs no item and does not reset the cooldown.
      if (offerCd > 0) {
         owner.method_7353(class_2561.method_43469("msg.quatero.land_god.offer_wait", new Object[]{(offerCd + 19) / 20}), true);
         return false;
      }
      offerCd = c.allyOfferEvery;
      // Creative owners keep the item.
      if (!owner.method_31549().field_7477) {
         offer.method_7934(1);
      }
      this.method_6025(this.method_6063() * c.allyOfferHeal);
      offers++;
      this.method_5783(Curses.S_LANDGOD_EAT, 1.2F, 1.05F);
      int id = bowl.method_5628(), gid = this.method_5628();
      Net.around(bowl, CurseNet.LAND, b -> {
         b.writeByte(CurseNet.LAND_EAT);
         b.method_10804(id);
         b.method_10804(gid);
         b.writeByte(2);
      });
      // without a target it plays the eating pose
      if (this.method_5968() == null && (this.phase() == IDLE || this.phase() == STALK)) {
         setPhase(EAT);
      }
      return true;
   }

   /** Marks whoever hurts an allied god or its owner inside that god's
    * sanctum. Damage without an attacking entity is ignored; the damage
    * itself always goes through. */
   static boolean watchDamage(class_1309 struck, class_1282 source) {
      // Always returns true, so the damage is never blocked here. The client side, an empty ALLIES
      // set and damage without an attacker return early.
      if (ALLIES.isEmpty() || struck.method_37908().field_9236) return true;
      class_1297 attacker = source.method_5529();
      if (attacker == null) return true;
      for (LandGod god : ALLIES) {
         if (god.method_31481() || !god.method_5805() || god.method_37908() != struck.method_37908()) continue;
         // Only hits on the god itself or on its spirit owner count.
         if (struck != god && !struck.method_5667().equals(god.spiritOwner())) continue;
         class_1309 foe = TatariMark.person(attacker);
         // The attacker is resolved to a person through TatariMark.person. It is skipped if that
         // is the god itself, a creature the god may not harm, or the struck entity is outside
         // this god's sanctum.
         if (foe == null || foe == god || !god.canHarm(foe) || !god.inSanctum(struck)) continue;
         // Rate-limited per foe and per god by a key built from the god's UUID, once per
         // allyMarkEvery.
         if (TatariMark.gate(foe, "ally/" + god.method_5667(), cfg().landGod.allyMarkEvery)) {
            TatariMark.add(foe, god, cfg().landGod.markFallTicks, "ally");
         }
      }
      return true;
   }

   /** Open to core hits after a big tatari. */
   public boolean exposed() {
      return phase() == EXPOSED;
   }

   public boolean method_5643(class_1282 src, float amt) {
      if (this.method_37908().field_9236) {
         return super.method_5643(src, amt);
      }

      // Core hits need the EXPOSED phase and positive damage, and sources in the excluded damage
      // tag never count.
      boolean core = exposed() && amt > 0.0F && !src.method_48789(class_8103.field_42242);
      boolean landed = super.method_5643(src, core ? amt * cfg().landGod.coreMul : amt);
      if (landed && core) {
         coreHits++;
      }

      // damage taken while chewing counts toward the interrupt
      if (landed && this.phase() == EAT) {
         // Adds the multiplied amount passed to the superclass; for example, coreMul 2 turns a
         // 10-damage core hit into 20 toward the interrupt.
         this.eatTaken += core ? amt * cfg().landGod.coreMul : amt;
      }

      return landed;
   }

   /** Debug: override cooldowns; negative values leave one unchanged. */
   public void setCooldowns(int root, int fence, int big, int eat) {
      if (root >= 0) rootCd = root;
      if (fence >= 0) fenceCd = fence;
      if (big >= 0) bigCd = big;
      if (eat >= 0) eatCd = eat;
   }

   public void setMeleeCooldown(int t) { cooldown = t; }

   public int bigCooldown() { return bigCd; }

   public int moveCooldown() { return moveCd; }

   public int offerCooldown() { return offerCd; }

   protected @Nullable class_3414 phaseSound(byte from, byte to) {
      // Only the stomp windup has its own phase sound; every other transition returns null.
      class_3414 s = null;
      switch(to) {
         case HEAVY_WINDUP:
            s = Curses.S_LANDGOD_STOMP_WINDUP;
      }
      return s;
   }

   protected float soundVolume(byte phase) {
      return 1.2F;
   }

   protected @Nullable class_3414 method_5994() {
      return Curses.S_LANDGOD_IDLE;
   }

   public float method_6017() {
      // Pitch varies between 0.86 and 0.94.
      return 0.9F + (this.field_5974.method_43057() - 0.5F) * 0.08F;
   }

   /** A meal in its hand: a held pose while chewing or staggered. */
   public boolean heldFood() {
      return phase() == EAT || phase() == FLINCH;
   }

   @Override
   protected RawAnimation animation(byte phase, boolean moving) {
      // Any phase not listed, including STALK, IDLE, EAT_GO and returning, walks or idles based on
      // movement.
      return switch(phase) {
         case WINDUP -> WHIP_WINDUP_A;
         case BITE -> WHIP_A;
         case RECOVER -> RECOVER_A;
         case STUN -> STUN_A;
         case HEAVY_WINDUP -> STOMP_WINDUP_A;
         case HEAVY_LEAP -> STOMP_A;
         case FLINCH -> EAT_STAGGER_A;
         case TATARI -> TATARI_A;
         case EXPOSED -> EXPOSED_A;
         case EAT -> EAT_A;
         case ROOTS -> ROOTS_A;
         case FENCE -> FENCE_A;
         case AWAKEN -> AWAKEN_A;
         default -> moving ? WALK_A : IDLE_A;
      };
   }

   protected RawAnimation death() {
      return DEATH_A;
   }

   public void method_5652(class_2487 nbt) {
      super.method_5652(nbt);
      // Empty lists are still written. Cooldowns, usedBig and the phase are not written here, so
      // they start from their field defaults after a reload.
      nbt.method_10556("Built", built);
      nbt.method_10556("StakesDone", stakesDone);
      if (shrine != null) nbt.method_25927("Shrine", shrine);
      if (branch != null) nbt.method_25927("Branch", branch);
      class_2499 arr = new class_2499();
      for (UUID o : offerings) arr.add(class_2512.method_25929(o));
      nbt.method_10566("Offerings", arr);
      class_2499 st = new class_2499();
      for (UUID s : stakes) st.add(class_2512.method_25929(s));
      nbt.method_10566("Stakes", st);
      if (home != null) {
         nbt.method_10549("HomeX", home.field_1352);
         nbt.method_10549("HomeY", home.field_1351);
         nbt.method_10549("HomeZ", home.field_1350);
      }
   }

   public void method_5749(class_2487 nbt) {
      super.method_5749(nbt);
      built = nbt.method_10577("Built");
      stakesDone = nbt.method_10577("StakesDone");
      shrine = nbt.method_25928("Shrine") ? nbt.method_25926("Shrine") : null;
      branch = nbt.method_25928("Branch") ? nbt.method_25926("Branch") : null;
      offerings.clear();
      // Type 11 is the int-array tag that holds each UUID, so entries of any other type are
      // skipped.
      for (class_2520 tag : nbt.method_10554("Offerings", 11)) {
         offerings.add(class_2512.method_25930(tag));
      }
      stakes.clear();
      for (class_2520 tag : nbt.method_10554("Stakes", 11)) {
         stakes.add(class_2512.method_25930(tag));
      }
      // Home exists only if HomeX was saved; all three coordinates are written together.
      home = nbt.method_10545("HomeX") ? new class_243(nbt.method_10574("HomeX"), nbt.method_10574("HomeY"), nbt.method_10574("HomeZ")) : null;

      // The sanctum is registered again on load for a built god, since the tick only reopens it
      // every 20 ticks.
      if (built && !this.method_37908().field_9236) {
         Sanctum.open(field);
      }
   }
}
