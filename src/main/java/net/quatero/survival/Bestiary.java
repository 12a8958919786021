/*
 * Counts, per player, how many of each curse kind they exorcised and absorbed, stored in a
 * persistent player attachment that is copied on death. init hooks two events: a living entity's
 * death adds to slot 0 for the player credited with the kill, and a spirit absorption adds to slot
 * 1 for the absorbing player. rows joins these counts with every curse kind for display.
 */
package net.quatero.survival;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.curse.CurseBreak;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CurseKind;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class Bestiary {
   /**
    * Keyed by kind id path; the value's index 0 counts exorcisms and index 1 absorptions, in
    * insertion order.
    */
   public final Map<String, int[]> counts = new LinkedHashMap<>();
   /**
    * Saved as a map of integer lists; on read, missing slots become 0 and negatives are raised to
    * 0, so [3] reads back as {3, 0}.
    */
   public static final Codec<Bestiary> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT.listOf()).xmap((raw) -> {
      Bestiary b = new Bestiary();
      raw.forEach((k, v) -> b.counts.put(k, new int[]{v.size() > 0 ? Math.max(0, v.get(0)) : 0, v.size() > 1 ? Math.max(0, v.get(1)) : 0}));
      return b;
   }, (b) -> {
      Map<String, List<Integer>> out = new LinkedHashMap<>();
      b.counts.forEach((k, v) -> out.put(k, List.of(v[0], v[1])));
      return out;
   });
   public static final AttachmentType<Bestiary> TYPE;

   public int exorcised(String kind) {
      int[] v = this.counts.get(kind);
      return v == null ? 0 : v[0];
   }

   public int absorbed(String kind) {
      int[] v = this.counts.get(kind);
      return v == null ? 0 : v[1];
   }

   public boolean seen(String kind) {
      return this.exorcised(kind) > 0 || this.absorbed(kind) > 0;
   }

   /**
    * which must be 0 or 1; a zeroed two-slot entry is created on first use.
    */
   void add(String kind, int which) {
      this.counts.computeIfAbsent(kind, (k) -> new int[2])[which]++;
   }

   public static Bestiary of(class_3222 player) {
      return player.getAttachedOrCreate(TYPE);
   }

   /**
    * Rows start in CurseKind declaration order; unless CurseBreak.on reports "bestsort" they are
    * sorted by grade ordinal, and the stable sort keeps declaration order within a grade.
    */
   public static List<Row> rows(class_3222 player) {
      Bestiary b = of(player);
      List<Row> out = new ArrayList<>();

      for(CurseKind k : CurseKind.values()) {
         out.add(new Row(k.key, k.grade.ordinal(), k.canon, k.boss, b.exorcised(k.key), b.absorbed(k.key)));
      }

      if (!CurseBreak.on("bestsort")) {
         out.sort(Comparator.comparingInt((r) -> r.grade));
      }

      return out;
   }

   /**
    * Only curses that are not owned and have a server count; the kill is dropped when no player
    * can be credited or the curse has no spirit kind.
    */
   static void onDeath(class_1309 victim, class_1282 src) {
      if (victim instanceof CurseEntity c && !c.owned() && c.method_5682() != null) {
         class_3222 k = killer(c, src);
         if (k == null) {
            return;
         } else {
            Spirits.Kind kind = Spirits.of(c);
            String id = kind == null ? null : Spirits.of(c).id().method_12832();
            if (id != null) {
               of(k).add(id, 0);
            }

         }
      }
   }

   /**
    * Only a player absorbing a curse with a known spirit kind is counted.
    */
   static void onAbsorbed(class_1297 curse, class_1309 by) {
      if (by instanceof class_3222 p) {
         Spirits.Kind kind = Spirits.of(curse);
         if (kind != null) {
            of(p).add(kind.id().method_12832(), 1);
         }

      }
   }

   @Nullable
   static class_3222 killer(CurseEntity c, class_1282 src) {
      class_1297 e = src.method_5529();
      if (e instanceof class_3222 p) {
         return p;
      } else {
         UUID owner = Spirits.ownerOf(e);
         class_3222 byOwner = owner == null ? null : c.method_5682().method_3760().method_14602(owner);
         return byOwner != null ? byOwner : (c.method_6124() instanceof class_3222 p ? p : null);
      }
   }

   /**
    * Each call adds another listener, so this belongs in one-time setup.
    */
   static void init() {
      ServerLivingEntityEvents.AFTER_DEATH.register(Bestiary::onDeath);
      Spirits.absorbListener(Bestiary::onAbsorbed);
   }

   static {
      // Persistent through CODEC, copied to the new player entity on death, and created empty on
      // first access through of.
      TYPE = AttachmentRegistry.<Bestiary>builder().persistent(CODEC).copyOnDeath().initializer(Bestiary::new).buildAndRegister(Quatero.id("bestiary"));
   }

   /**
    * grade holds the ordinal of the curse kind's grade, which rows sorts by.
    */
   public static record Row(String id, int grade, boolean canon, boolean boss, int exorcised, int absorbed) {
   }
}
