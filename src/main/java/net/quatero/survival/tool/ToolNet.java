package net.quatero.survival.tool;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.survival.Bank;
import net.quatero.survival.Shop;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Networking for tools: skill presses, the tool shop list and actions (dispatched to
 * {@link ToolShop}), and gesture FX broadcasts.
 */
public final class ToolNet {
  private ToolNet() {}

  /** CLIENT → SERVER. A skill key press, release or cancel. */
  public static final class_2960 SKILL = Quatero.id("tool_skill");
  /** CLIENT → SERVER. Request a fresh LIST send. */
  public static final class_2960 LIST_REQ = Quatero.id("tool_list_req");
  /** CLIENT → SERVER. Act envelope: action (16 chars) + slot (varint) + expected (long). */
  public static final class_2960 ACT = Quatero.id("tool_act");
  /** SERVER → CLIENT. Tool table snapshot. */
  public static final class_2960 LIST = Quatero.id("tool_list");
  /** SERVER → CLIENT. Gesture FX broadcast: kind + entity + origin + dir + 2 ints. */
  public static final class_2960 FX = Quatero.id("tool_fx");

  /** FX kinds. */
  public static final int DASH = 1;
  public static final int SWEEP = 2;
  public static final int SLAM = 3;
  public static final int JET = 4;
  public static final int LASH = 5;
  public static final int DISRUPT = 6;
  public static final int DISPEL = 7;
  public static final int NAIL_DRIVE = 8;
  public static final int SPIN = 9;
  public static final int SOUL = 10;
  public static final int IMPACT = 11;
  public static final int D_SPEAR = 64;
  public static int fxSent;

  static void init() {
    // SKILL: mode byte, then shown byte; both optional.
    ServerPlayNetworking.registerGlobalReceiver(SKILL, (srv, p, h, b, r) -> {
      // A missing first byte reads as 1 and a missing second byte as 0. Both bytes are signed.
      int phase = b.readableBytes() > 0 ? b.readByte() : DASH, edge = b.readableBytes() > 0 ? b.readByte() : 0;
      // Handling moves onto the server thread before touching player or world state.
      srv.execute(() -> ToolFight.skill(p, phase, edge));
    });
    ServerPlayNetworking.registerGlobalReceiver(LIST_REQ, (srv, p, h, b, r) -> srv.execute(() -> sendList(p, null, "")));
    // ACT: action name + slot + expected value.
    ServerPlayNetworking.registerGlobalReceiver(ACT, (srv, p, h, b, r) -> {
      // The action name is limited to 16 characters when read.
      String aid = b.method_10800(16);
      int sig = b.method_10816();
      long expected = b.readLong();
      srv.execute(() -> ToolShop.act(p, aid, sig, expected));
    });
  }

  /** Send a LIST snapshot to the player. */
  public static void sendList(class_3222 p, @Nullable Shop.Result result, String detail) {
    // A player with no connection is sent nothing.
    if (p.field_13987 == null) return;
    // The balance reads as 0 when there is no server.
    long bal = p.method_5682() == null ? 0 : Bank.balance(p.method_5682(), p.method_5667());
    int grade = Board.grade(Terminal.progress(p));
    int shards = ToolShop.shards(p);
    // Inventory slots holding tools.
    List<Integer> sigs = new ArrayList<>();
    for (int i = 0; i < p.method_31548().field_7547.size(); i++) {
      if (ToolStack.isTool(p.method_31548().field_7547.get(i))) sigs.add(i);
    }
    // Slot 40 is the offhand in player inventory numbering: 36 main slots, then 4 armor slots.
    if (ToolStack.isTool(p.method_31548().field_7544.get(0))) sigs.add(40);  // offhand
    // The field order here must match the client's reader: header, entry count, then per entry
    // slot, stack, care, reroll, repair, grade lock, nail.
    Net.send(p, LIST, buf -> {
      buf.writeLong(bal);
      buf.method_10804(grade);
      buf.method_10804(shards);
      buf.method_10814(result == null ? "" : result.name());
      buf.method_10814(detail);
      buf.method_10804(sigs.size());
      for (int sig : sigs) {
        var s = ToolShop.at(p, sig);
        var def = ToolStack.def(s);
        buf.method_10804(sig);
        buf.method_10793(s);
        buf.writeLong(ToolShop.carePrice(s));
        buf.writeLong(ToolShop.rerollPrice(s));
        buf.writeLong(ToolShop.repairPrice(s));
        // The tool's grade lock.
        buf.method_10804(def == null ? 0 : def.gradeLock());
        buf.writeLong(ToolShop.nailPrice(s));
      }
    });
  }

  /** Streams one gesture to the clients around the actor. */
  public static void fx(class_1297 actor, int kind, class_243 origin, class_243 look, int stage, int total) {
    if (actor.method_37908().field_9236) return;   // server side only
    Net.around(actor, FX, b -> {
      b.method_10804(kind);
      b.method_10804(actor.method_5628());
      b.writeDouble(origin.field_1352); b.writeDouble(origin.field_1351); b.writeDouble(origin.field_1350);
      b.writeFloat((float) look.field_1352); b.writeFloat((float) look.field_1351); b.writeFloat((float) look.field_1350);
      b.method_10804(stage); b.method_10804(total);
    });
    // This counts broadcasts only. Client-side calls return early and are not counted.
    fxSent++;
  }
}
