/*
 * Keeps per-player money balances in the shared survival state: each change is kept between zero
 * and the configured cap, written back through the state, and appended to a per-player log limited
 * by the configured keep size. Mission rewards go through payOnce, which records a mission/player
 * key so the same reward is paid once. Reason strings such as "shop:<id>" tag each log entry, and
 * whyText turns them into translated display text. The MinecraftServer overloads look up the state
 * and current day, and some of them also log or save.
 */
package net.quatero.survival;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.Missions;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

/** 口座の入出金窓口。 */
public final class Bank {
   /**
    * Reason kinds that whyText recognises before the first colon.
    */
   public static final String MISSION = "mission";
   public static final String SHOP = "shop";
   public static final String REROLL = "reroll";
   public static final String ADMIN = "admin";

   private Bank() {
   }

   /**
    * A negative configured cap reads as 0, which makes every deposit add nothing.
    */
   public static long cap() {
      return Math.max(0L, Missions.CONFIG.balanceCap);
   }

   /**
    * Floored at 1 before addLog receives it as the keep limit.
    */
   static int logKeep() {
      return Math.max(1, Missions.CONFIG.logKeep);
   }

   static int paidKeep() {
      return Math.max(1, Missions.CONFIG.paidKeep);
   }

   /**
    * Accounts are keyed by the UUID's string form; a missing or negative stored value reads as 0.
    */
   public static long balance(SurvivalState s, UUID id) {
      Long v = s.yen.get(id.toString());
      return v == null ? 0L : Math.max(0L, v);
   }

   /**
    * Adds only the room left under the cap and returns what was actually added. With cap 1000,
    * balance 900 and amount 250 it adds 100 and logs +100 with balance 1000. A non-positive amount
    * or a balance at or above the cap writes nothing.
    */
   public static long deposit(SurvivalState s, UUID id, long amount, String why, long day) {
      if (amount <= 0L) {
         return 0L;
      } else {
         long bal = balance(s, id);
         long add = Math.min(amount, Math.max(0L, cap() - bal));
         if (add <= 0L) {
            return 0L;
         } else {
            long now = bal + add;
            s.putYen(id.toString(), now);
            s.addLog(id.toString(), new SurvivalState.LogRec(day, add, now, why), logKeep());
            return add;
         }
      }
   }

   /**
    * All or nothing: a negative amount or a short balance fails without change, zero succeeds
    * without a log entry, and a withdrawal is logged as a negative delta.
    */
   public static boolean withdraw(SurvivalState s, UUID id, long amount, String why, long day) {
      if (amount < 0L) {
         return false;
      } else if (amount == 0L) {
         return true;
      } else {
         long bal = balance(s, id);
         if (bal < amount) {
            return false;
         } else {
            long now = bal - amount;
            s.putYen(id.toString(), now);
            s.addLog(id.toString(), new SurvivalState.LogRec(day, -amount, now, why), logKeep());
            return true;
         }
      }
   }

   /**
    * Clamps the result to 0..cap and returns the new balance. Long.MIN_VALUE cannot be negated, so
    * it is treated as Long.MAX_VALUE, which empties the account. The log records the real change,
    * so balance 50 with delta -80 ends at 0 and logs -50; nothing is logged when the balance is
    * unchanged.
    */
   public static long adjust(SurvivalState s, UUID id, long delta, String why, long day) {
      long bal = balance(s, id);
      long now;
      if (delta >= 0L) {
         now = bal + Math.min(delta, Math.max(0L, cap() - bal));
      } else {
         long d = delta == Long.MIN_VALUE ? Long.MAX_VALUE : -delta;
         now = Math.max(0L, bal - d);
      }

      if (now != bal) {
         s.putYen(id.toString(), now);
         s.addLog(id.toString(), new SurvivalState.LogRec(day, now - bal, now, why), logKeep());
      }

      return now;
   }

   /**
    * The target is clamped to 0..cap, so 5000 with cap 1000 stores 1000; the log records the
    * difference from the old balance.
    */
   public static long set(SurvivalState s, UUID id, long value, String why, long day) {
      long bal = balance(s, id);
      long now = Math.max(0L, Math.min(value, cap()));
      if (now != bal) {
         s.putYen(id.toString(), now);
         s.addLog(id.toString(), new SurvivalState.LogRec(day, now - bal, now, why), logKeep());
      }

      return now;
   }

   public static String paidKey(String missionId, UUID id) {
      return missionId + "/" + id;
   }

   public static boolean wasPaid(SurvivalState s, String missionId, UUID id) {
      return s.paid.contains(paidKey(missionId, id));
   }

   /**
    * Returns -1 if already paid, 0 for a non-positive amount without marking anything, otherwise
    * what deposit added. The key is marked even when the cap let less than amount, or nothing,
    * through, so a capped reward is not paid again later.
    */
   public static long payOnce(SurvivalState s, UUID id, String missionId, long amount, String why, long day) {
      if (amount <= 0L) {
         return 0L;
      } else {
         String key = paidKey(missionId, id);
         if (s.paid.contains(key)) {
            return -1L;
         } else {
            long got = deposit(s, id, amount, why, day);
            s.addPaid(key, paidKeep());
            return got;
         }
      }
   }

   /** 口座の記録を新しい順に最大 count 件取り出す。 */
   public static List<SurvivalState.LogRec> recent(SurvivalState s, UUID id, int count) {
      // Reads the stored list from its end backwards; a count of 0 or less yields an empty list.
      List<SurvivalState.LogRec> rows = s.log.get(id.toString());
      if (rows != null && !rows.isEmpty()) {
         List<SurvivalState.LogRec> out = new ArrayList<>();

         for (int i = rows.size() - 1; i >= 0 && out.size() < count; i--) {
            out.add(rows.get(i));
         }

         return out;
      } else {
         return List.of();
      }
   }

   /** 記録の理由を表示用テキストにして返す。 */
   public static class_2561 whyText(String why) {
      // Splits at the first ':' (char 58) into kind and argument; without one the whole string is
      // the kind and the argument is empty. "tool:repair:axe" gives kind "tool", which splits
      // again into action "repair" and item "axe". Unknown kinds show the raw string.
      int at = why.indexOf(58);
      String kind = at < 0 ? why : why.substring(0, at);
      String arg = at < 0 ? "" : why.substring(at + 1);
      return (class_2561)(switch (kind) {
         case "mission" -> arg.isEmpty()
            ? class_2561.method_43471("msn.quatero.bank.why.mission")
            : class_2561.method_43469("msn.quatero.bank.why.mission.kind", new Object[]{class_2561.method_43471("msn.quatero.kind." + arg)});
         case "shop" -> {
            // Uses the item's name when the argument matches a shop good, otherwise the raw
            // argument.
            Shop.Good g = Shop.find(arg);
            yield class_2561.method_43469("msn.quatero.bank.why.shop", new Object[]{g == null ? class_2561.method_43470(arg) : g.stack().method_7909().method_7848()});
         }
         case "reroll" -> class_2561.method_43471("msn.quatero.bank.why.reroll");
         case "admin" -> class_2561.method_43471("msn.quatero.bank.why.admin");
         case "tool" -> {
            int second = arg.indexOf(58);
            String act = second < 0 ? arg : arg.substring(0, second);
            String item = second < 0 ? "" : arg.substring(second + 1);
            yield class_2561.method_43469("msn.quatero.bank.why.tool." + act, new Object[]{class_2561.method_43471("item.quatero." + item)});
         }
         default -> class_2561.method_43470(why);
      });
   }

   /** 差額を符号つきの金額テキストで返す。 */
   public static class_2561 signedYen(long delta) {
      // A zero delta shows with a plus sign.
      return class_2561.method_43470(delta < 0L ? "-" : "+").method_10852(Grade.yenText(Math.abs(delta)));
   }

   /** 記録の一行。 */
   public static class_2561 lineText(SurvivalState.LogRec r) {
      // Arguments in order: day, signed change, reason text, balance after the change.
      return class_2561.method_43469("msg.quatero.money.line", new Object[]{r.day(), signedYen(r.delta()), whyText(r.why()), Grade.yenText(r.balance())});
   }

   public static long balance(MinecraftServer server, UUID id) {
      return balance(SurvivalState.get(server), id);
   }

   public static long deposit(MinecraftServer server, UUID id, long amount, String why) {
      return deposit(SurvivalState.get(server), id, amount, why, Board.day(server));
   }

   public static boolean withdraw(MinecraftServer server, UUID id, long amount, String why) {
      return withdraw(SurvivalState.get(server), id, amount, why, Board.day(server));
   }

   /**
    * The log line shows the requested delta next to the resulting balance, which can differ after
    * clamping.
    */
   public static long adjust(MinecraftServer server, UUID id, long delta, String why) {
      SurvivalState s = SurvivalState.get(server);
      long now = adjust(s, id, delta, why, Board.day(server));
      Quatero.LOG.info("口座 {}：{} 円（{}）→ 残高 {} 円", new Object[]{id, delta, why, now});
      return now;
   }

   public static long set(MinecraftServer server, UUID id, long value, String why) {
      SurvivalState s = SurvivalState.get(server);
      long now = set(s, id, value, why, Board.day(server));
      Quatero.LOG.info("口座 {}：残高を {} 円にした（{}）", new Object[]{id, now, why});
      return now;
   }

   /**
    * Saves at once after a first-time payment of a positive amount, even when the cap let 0
    * through; a repeat only logs a warning. The info log shows at most the first eight characters
    * of the mission id.
    */
   public static long payOnce(MinecraftServer server, UUID id, String missionId, long amount, String why) {
      SurvivalState s = SurvivalState.get(server);
      long got = payOnce(s, id, missionId, amount, why, Board.day(server));
      if (got >= 0L && amount > 0L) {
         s.saveNow(server);
      }

      if (got >= 0L && amount > 0L) {
         Quatero.LOG.info("口座 {}：任務 {} の報酬 {} 円が入った（{}）", new Object[]{id, missionId.substring(0, Math.min(8, missionId.length())), got, why});
      } else if (got < 0L) {
         Quatero.LOG.warn("口座 {}：任務 {} は払い済み（2 回目は入れない）", id, missionId);
      }

      return got;
   }
}
