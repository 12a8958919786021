/*
 * Client side of the cutscene system. The network receivers build a Cine from the START packet and
 * pass it to begin on the client thread. END, disconnect and the tick checks end it, and tick also
 * applies the slow-motion rate and frozen input on every tick. While a freezing cut with keyframes
 * plays, the camera hook calls frame and fov each frame: pose resolves the keyframes against the
 * boss's live position, picks unoccluded orbit candidates, clips against walls, and blends back to
 * the player's own view after returnAt. ARENA packets feed the ambient state and forward effect
 * commands to the Fx helpers, and hud draws the current subtitle.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.survival.mission.CineNet;
import net.quatero.survival.mission.Plots;
import net.quatero.survival.mission.cine.CineMath;
import net.quatero.technique.dagon.client.TideArenaFx;
import net.quatero.technique.jogo.MeteorEntity;
import net.quatero.technique.jogo.client.Pyro;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1676;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * 시네마틱 연출 클라이언트. 서버가 보낸 키프레임으로 카메라를 움직이고, 보스 기준 키는 벽에 가리지 않는 방향을 골라 쓴다.
 */
@Environment(EnvType.CLIENT)
public final class CineClient {
  /**
   * Static-only holder; everything lives in static fields and methods.
   */
  private CineClient() {
  }

  /**
   * One camera keyframe at cut tick t. When bossEye is set, rel holds (lateral, height, back)
   * offsets from the boss and eye stays at the origin; otherwise eye is absolute. lookKind 0 uses
   * look, and kinds 1–4 are computed in resolve. cut is passed through unchanged to CineMath.Key.
   */
  @Environment(EnvType.CLIENT)
	record Key(int t, boolean bossEye, class_243 eye, float[] rel, int lookKind, class_243 look, float fov, boolean cut) {
	}

  /**
   * Slow-motion window from cut tick t lasting len ticks. During it, tick sets Pyro.timeScale to
   * rate, and when windows overlap the later one in the list wins.
   */
  @Environment(EnvType.CLIENT)
	record Slow(int t, int len, float rate) {
	}

  /**
   * Subtitle shown from cut tick t for len ticks, and voice selects its colour in hud. Standalone
   * lines use t = 0 and keep their start time in lineAt.
   */
  @Environment(EnvType.CLIENT)
	record Sub(int t, String key, int len, String voice) {
	}

  // 컷 한 개를 재생하는 상태.
  @Environment(EnvType.CLIENT)
	static final class Cine {
    /**
     * Server sequence number. An END packet ends this cut only when its seq matches or is 0.
     */
    int seq;
    String name = "";
    /**
     * Total length in ticks. pose stops giving a camera at ticks, and tick ends the cut once
     * elapsed exceeds ticks + 2.
     */
    int ticks;
    /**
     * Cut tick at which the camera starts blending back to the player view over the remaining
     * ticks - returnAt.
     */
    int returnAt;
    /**
     * When true, tick swaps in Frozen input and drains attack/use presses. Together with non-empty
     * keys, it lets the cut drive the camera.
     */
    boolean freeze;
    /**
     * ClientState.ticks at the cut's virtual start. begin back-dates it by the server-reported
     * elapsed so a late receiver resumes mid-cut; e.g. received at tick 500 with elapsed 20 gives
     * t0 = 480.
     */
    double t0;
    /**
     * Boss entity id. A negative value means no lookup, so resolve uses only bossPos and bossYaw.
     */
    int bossId;
    /**
     * Last known boss position and yaw. They are seeded from the packet and refreshed by resolve
     * whenever the entity is usable.
     */
    class_243 bossPos = class_243.field_1353;
    float bossYaw;
    final List<Key> keys = new ArrayList<>();
    final List<Slow> slows = new ArrayList<>();
    final List<Sub> subs = new ArrayList<>();
    /**
     * Player look captured in begin. tick pins the player to it while frozen, and the return blend
     * falls back to it when base is null.
     */
    float yaw0;
    float pitch0;
    /**
     * ClientState.cine as it was before begin set it; end restores it only if setCine is true.
     */
    boolean prevCine;
    boolean setCine;
    /**
     * Input replaced by Frozen and put back by end. It stays null if freeze never swapped the
     * input.
     */
    class_744 savedInput;
    @Nullable
    CineMath.Pose retFrom;
    /**
     * Chosen orbit candidate (0–3) per key index. Once stored it is reused, so the camera does not
     * hop between candidates mid-cut.
     */
    final Map<Integer, Integer> pick = new HashMap<>();
  }

  /**
   * Cut now playing, or null. begin replaces it, and end and reset clear it.
   */
  @Nullable
	static Cine cur;
  /** 구역 분위기. fires, steam 은 플롯 단위, sky 는 전역. */
  static String sky = "";
  /**
   * Time of the last sky change. Starting 1000 back makes soot treat the fade as finished for any
   * now from -960 upward.
   */
  static double skyAt = -1000;
  /**
   * Soot density at the moment of the last sky change, used as the fade's starting value.
   */
  static double skyFrom;

  /**
   * Replaced by every kind 0 ARENA packet, and emptied by reset.
   */
  static List<class_243> fires = List.of();
  static List<class_243> steam = List.of();
  /**
   * Points from kind 4 packets. They are cleared when the plot slot changes and on reset.
   */
  static List<class_243> ground = List.of();
  /** 구역 바닥 고임. 플롯 단위. */
  static List<class_243> puddles = List.of();
  /**
   * Standalone subtitle from the LINE packet. It is shown only when no cut subtitle is active, and
   * hud drops it once expired.
   */
  @Nullable
	static Sub line;
  /**
   * ClientState.ticks when line arrived. hud measures the line's age against
   * ClientState.time(delta).
   */
  static double lineAt;
  /** 마지막 분위기 패킷의 플롯 슬롯. */
  static int plotSlot = -1;

  /** 재생 통계. */
  public static int starts;
  /**
   * begin increments starts only after its player check, and end increments ends only when a cut
   * was actually playing.
   */
  public static int ends;
  public static int subFrames;
  public static String lastName = "";
  public static double lastReturnJump;
  /**
   * 마지막 프레임의 카메라 위치.
   */
  @Nullable
	static class_243 lastEye;
  /**
   * The player's own camera pose from the latest hook call. It is the return-blend target and the
   * reference for detached.
   */
  @Nullable
	static CineMath.Pose base;

  /**
   * 마지막으로 해석한 보스 눈 위치.
   */
  @Nullable
	static class_243 lastBossEye;

  /**
   * Registers the packet receivers, the disconnect reset, the entity-render pass and the camera
   * hook. Cut packets are handled only after this has run.
   */
  static void init() {
    // The whole payload is read on the network thread in wire order: header, keys, slow windows,
    // then subtitles. Only the finished Cine crosses to the client thread.
    ClientPlayNetworking.registerGlobalReceiver(CineNet.START, (c, h, buf, s) -> {
      Cine cine = new Cine();
      cine.seq = buf.method_10816();
      cine.name = buf.method_19772();
      cine.ticks = buf.method_10816();
      int elapsed = buf.method_10816();
      cine.freeze = buf.readBoolean();
      cine.returnAt = buf.method_10816();
      cine.bossId = buf.method_10816();
      cine.bossPos = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
      cine.bossYaw = buf.readFloat();

      int keys = buf.method_10816();
      for (int i = 0; i < keys; i++) {
        int t = buf.method_10816();
        // Byte 1 marks a boss-relative key carrying three floats; any other value means an
        // absolute position in three doubles.
        boolean rel = buf.readByte() == 1;
        class_243 eye = class_243.field_1353;
        float[] r = null;
        if (rel) {
          r = new float[]{buf.readFloat(), buf.readFloat(), buf.readFloat()};
        } else {
          eye = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
        // Only look kind 0 carries an explicit look point on the wire. Other kinds are computed in
        // resolve, so no bytes follow for them.
        int lk = buf.readByte();
        class_243 look = lk == 0 ? new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()) : class_243.field_1353;
        // fov and cut are read inside the constructor call after everything else. Java's
        // left-to-right argument evaluation keeps this in wire order.
        cine.keys.add(
            new Key(t, rel, eye, r, lk, look, buf.readFloat(), buf.readBoolean()));
      }
      int slows = buf.method_10816();
      for (int i = 0; i < slows; i++) {
        cine.slows.add(new Slow(buf.method_10816(), buf.method_10816(), buf.readFloat()));
      }
      int subs = buf.method_10816();
      for (int i = 0; i < subs; i++) {
        cine.subs.add(
            new Sub(buf.method_10816(), buf.method_19772(), buf.method_10816(), buf.method_19772()));
      }
      // elapsed travels with the Cine so begin can back-date t0.
      c.execute(() -> begin(c, cine, elapsed));
    });

    // seq 0 ends whatever is playing. A non-zero seq that does not match the current cut is
    // ignored.
    ClientPlayNetworking.registerGlobalReceiver(CineNet.END, (c, h, buf, s) -> {
      int seq = buf.method_10816();
      c.execute(() -> {
        if (cur != null && (seq == 0 || cur.seq == seq)) {
          end(c);
        }
      });
    });

    // 전장 연출 패킷. 첫 바이트가 종류를 정한다.
    ClientPlayNetworking.registerGlobalReceiver(
        CineNet.ARENA, (c, h, buf, s) -> {
          // Each branch reads its full payload on the network thread, schedules its effect through
          // execute, and returns.
          byte kind = buf.readByte();
          if (kind == 4) {
            List<class_243> gReach = readPts(buf);
            // A kind 4 packet replaces ground wholesale; nothing is merged.
            c.execute(() -> ground = gReach);
            return;
          }
          if (kind == 0) {
            String sk = buf.method_19772();
            List<class_243> fs = readPts(buf);
            List<class_243> st = readPts(buf);
            int slot = buf.method_10816();
            // The trailing puddle list is optional. A packet without it yields an empty list,
            // which clears any existing puddles below.
            List<class_243> pd = buf.isReadable() ? readPts(buf) : List.of();
            c.execute(
                () -> {
                  // The fade restarts only on an actual sky change, so repeated packets for the
                  // same sky leave it running.
                  if (!sk.equals(sky)) {
                    skyFrom = soot(ClientState.now());  // 현재 농도에서 새 하늘로 보간한다.
                    skyAt = ClientState.now();
                  }
                  sky = sk;
                  // Plot-scoped leftovers are dropped before the new plot's lists are applied.
                  if (slot != plotSlot) {
                    ground = List.of();
                    puddles = List.of();
                    TideArenaFx.clear();
                    ParadeFx.clear();
                  }
                  fires = fs;
                  steam = st;
                  plotSlot = slot;
                  // List equality compares elements, so resending identical puddles does not call
                  // CineFx.puddles again.
                  if (!pd.equals(puddles)) {
                    puddles = pd;
                    CineFx.puddles(pd);
                  }
                });
            return;
          }
          if (kind == 5) {
            int slot = buf.method_10816();
            // At most 512 rectangles are read. Each rectangle is one block tall starting at y1, so
            // the wire carries only x1, y1, z1, x2 and z2.
            int n = Math.min(512, buf.method_10816());
            List<class_238> surf = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
              int x1 = buf.readInt();
              int y1 = buf.readInt();
              int z1 = buf.readInt();
              int x2 = buf.readInt();
              int z2 = buf.readInt();
              surf.add(new class_238(x1, y1, z1, x2, y1 + 1, z2));
            }
            c.execute(() -> TideArenaFx.setSurface(slot, surf));
            return;
          }
          if (kind == 7) {
            List<class_243> pts = readPts(buf);
            int plot = buf.method_10816();
            c.execute(() -> {
              // Needs at least two points, used as the start and end; fewer are ignored.
              if (pts.size() >= 2) {
                TideArenaFx.falls(pts.get(0), pts.get(1), plot);
              }
            });
            return;
          }
          if (kind == 9) {
            String prop = buf.method_19772();
            List<class_243> at = readPts(buf);
            float age = buf.readFloat();
            int plot = buf.method_10816();
            c.execute(() -> {
              // Only "womb" and "mount" are acted on, and each needs at least one point.
              if ("womb".equals(prop) && !at.isEmpty()) {
                WombProp.start(at.get(0), age, plot);
              }
              if ("mount".equals(prop) && !at.isEmpty()) {
                ParadeFx.mount(at.get(0), plot);
              }
            });
            return;
          }
          if (kind == 10) {
            int plot = buf.method_10816();
            boolean running = buf.readBoolean();
            List<class_243> spawn = readPts(buf);
            // At most 16 gates are read. A gate with no centre point falls back to the origin.
            int gcount = Math.min(16, buf.method_10816());
            List<ParadeFx.GateView> gv = new ArrayList<>();
            for (int k = 0; k < gcount; k++) {
              List<class_243> gc = readPts(buf);
              List<class_243> gd = readPts(buf);
              boolean hot = buf.readBoolean();
              gv.add(new ParadeFx.GateView(gc.isEmpty() ? class_243.field_1353 : gc.get(0), gd, hot));
            }
            c.execute(() -> ParadeFx.state(plot, running, spawn.get(0), spawn.get(1), gv));
            return;
          }
          if (kind == 16) {
            int eid = buf.method_10816();
            List<class_243> at = readPts(buf);
            float yaw = buf.readFloat();
            c.execute(() -> {
              if (c.field_1687 == null || at.isEmpty()) {
                return;
              }
              class_1297 e = c.field_1687.method_8469(eid);
              if (e == null) {
                return;
              }
              // 위치와 방향을 즉시 맞춰 보간 없이 옮긴다.
              class_243 p = at.get(0);
              e.method_5808(p.field_1352, p.field_1351, p.field_1350, yaw, 0f);
              e.method_22862();
              e.method_43391(p.field_1352, p.field_1351, p.field_1350);
              // Living entities also get their tracked target and every yaw field set to the same
              // value, so no frame interpolates from the old facing.
              if (e instanceof class_1309 le) {
                le.method_5759(p.field_1352, p.field_1351, p.field_1350, yaw, 0f, 0, false);
                le.method_5636(yaw);
                le.field_6220 = yaw;
                le.method_5847(yaw);
                le.field_6259 = yaw;
              }
            });
            return;
          }
          if (kind == 17) {
            int bossId = buf.method_10816();
            List<class_243> chain = readPts(buf);
            float yaw = buf.readFloat();
            float progress = buf.readFloat();
            // With the "estatefx" switch on, the payload is read and then dropped without
            // scheduling anything; the same holds for kinds 17–21.
            if (ClientBreak.on("estatefx")) {
              return;
            }
            c.execute(() -> EstateFx.ghostRun(bossId, chain, yaw, progress));
            return;
          }
          if (kind == 18) {
            int plot = buf.method_10816();
            List<class_243> at = readPts(buf);
            float age = buf.readFloat();
            if (ClientBreak.on("estatefx")) {
              return;
            }
            c.execute(() -> {
              if (!at.isEmpty()) {
                EstateFx.haori(plot, at.get(0), age);
              }
            });
            return;
          }
          if (kind == 19) {
            int plot = buf.method_10816();
            List<class_243> at = readPts(buf);
            float age = buf.readFloat();
            if (ClientBreak.on("estatefx")) {
              return;
            }
            c.execute(
                () -> {
                  EstateFx.filmFreeze(plot, at, age);
                });
            return;
          }
          if (kind == 20) {
            List<class_243> crown = readPts(buf);
            int plot = buf.method_10816();
            // Reads up to 256 pairs, each a block position plus a raw state id that is mapped to a
            // block state.
            int n = Math.min(256, buf.method_10816());
            List<class_2338> bp = new ArrayList<>(n);
            List<class_2680> bs = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
              bp.add(new class_2338(buf.readInt(), buf.readInt(), buf.readInt()));
              bs.add(class_2248.method_9531(buf.method_10816()));
            }
            if (ClientBreak.on("estatefx")) {
              return;
            }
            c.execute(
                () -> {
                  // Needs two crown points; fewer skip the effect.
                  if (crown.size() < 2) {
                    return;
                  }
                  EstateFx.topple(crown.get(0), crown.get(1), plot, bp, bs);
                });
            return;
          }
          if (kind == 21) {
            List<class_243> fan = readPts(buf);
            float aim = buf.readFloat();
            if (ClientBreak.on("estatefx")) {
              return;
            }
            c.execute(
                () -> {
                  if (fan.size() < 2) {
                    return;
                  }
                  // The first point is the origin and the rest are targets, so at least one target
                  // is required.
                  EstateFx.shojiBurst(fan.subList(1, fan.size()), fan.get(0), aim);
                });
            return;
          }
          if (kind == 15) {
            List<class_243> lanes = readPts(buf);
            float hp = buf.readFloat();
            c.execute(() -> ParadeFx.rush(lanes, hp));
            return;
          }
          // Kinds 11–14 share one payload of points and a float. Kind 14 uses only the first point
          // and skips an empty list.
          if (kind >= 11 && kind <= 14) {
            List<class_243> a = readPts(buf);
            float hp = buf.readFloat();
            c.execute(
                () -> {
                  switch (kind) {
                    case 11 -> ParadeFx.surge(a, hp);
                    case 12 -> ParadeFx.gateBurst(a, hp);
                    case 13 -> ParadeFx.suck(a, hp);
                    default -> {
                      if (!a.isEmpty()) {
                        ParadeFx.swarm(a.get(0), hp);
                      }
                    }
                  }
                });
            return;
          }
          // Every other kind, including any this client has no branch for, is treated as a CineFx
          // burst with points and a float.
          List<class_243> pts = readPts(buf);
          float hp = buf.readFloat();
          c.execute(() -> CineFx.burst(kind, pts, hp));
        });

    // 전역. 자막 한 줄.
    ClientPlayNetworking.registerGlobalReceiver(
        CineNet.LINE,
        (c, h, buf, s) -> {
          String key = buf.method_19772();
          int len = buf.method_10816();
          String voice = buf.method_19772();
          c.execute(
              () -> {
                // A new line replaces any previous one and starts at the current tick.
                line = new Sub(0, key, len, voice);
                lineAt = ClientState.ticks;
              });
        });

    // Disconnecting ends any cut and wipes all plot and ambient state.
    ClientPlayConnectionEvents.DISCONNECT.register(
        (h, c) -> reset(c));

    // 연출 소품 렌더.
    WorldRenderEvents.AFTER_ENTITIES.register(
        ctx -> {
          // Each prop renderer runs only when the context provides vertex consumers.
          if (ctx.consumers() != null) {
            WombProp.render(ctx.matrixStack(), ctx.consumers(), ctx.camera().method_19326(),
                ctx.tickDelta());
          }
          if (ctx.consumers() != null) {
            ParadeFx.render(ctx.matrixStack(), ctx.consumers(), ctx.camera().method_19326(),
                ctx.tickDelta());
          }
          if (ctx.consumers() != null) {
            EstateFx.render(ctx.matrixStack(), ctx.consumers(), ctx.camera().method_19326(),
                ctx.tickDelta());
          }
        });

    // frame stores the player's real pose in base before computing the cut pose, so pose and
    // detached compare against this frame's view. A null frame and an fov of 0 signal that no cut
    // camera is active.
    ClientState.cineHook =
        new ClientState.CineHook() {
          @Override
          public double[] frame(float delta, double x, double y, double z, float yaw, float pitch) {
            base = new CineMath.Pose(new class_243(x, y, z), yaw, pitch, 0);
            return CineClient.frame(delta);
          }

          @Override
          public double fov(float delta) {
            return CineClient.fov(delta);
          }

          @Override
          public boolean detached() {
            return CineClient.detached();
          }
        };
  }

  /**
   * Reads a varint count capped at 4096, then that many float triples. Positions therefore carry
   * only float precision on the wire.
   */
  static List<class_243> readPts(class_2540 buf) {
    int n = Math.min(4096, buf.method_10816());
    List<class_243> pts = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      pts.add(new class_243(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }
    return pts;
  }

  /**
   * Ignored without a player. A running cut is ended first so its input and cine flag are restored
   * before the new cut saves them.
   */
  static void begin(class_310 c, Cine cine, int elapsed) {
    if (c.field_1724 == null) {
      return;
    }
    if (cur != null) {
      end(c);
    }
    cine.t0 = ClientState.ticks - elapsed;
    // The player's look at start, pinned by tick while frozen.
    cine.yaw0 = c.field_1724.method_36454();
    cine.pitch0 = c.field_1724.method_36455();
    cur = cine;
    starts++;
    lastName = cine.name;
    // Only a camera cut sets ClientState.cine, and it records the prior value so end can restore
    // it.
    if (camera()) {
      cine.prevCine = ClientState.cine;
      cine.setCine = true;
      ClientState.cine = true;
      c.field_1705.method_1743().method_1820();
    }
  }

  /**
   * cur is cleared before restoring anything. The saved input goes back only if the player still
   * holds a Frozen input, and a fresh keyboard input is built when none was saved. Slow motion is
   * always reset to 1.
   */
  static void end(class_310 c) {
    if (cur == null) {
      return;
    }
    Cine cine = cur;
    cur = null;
    ends++;
    if (cine.setCine) {
      ClientState.cine = cine.prevCine;
    }
    Pyro.timeScale = 1f;
    class_746 p = c.field_1724;
    if (p != null && p.field_3913 instanceof Frozen) {
      p.field_3913 = cine.savedInput != null ? cine.savedInput : new class_743(c.field_1690);
    }
  }

  /**
   * 접속 해제.
   */
  static void reset(class_310 c) {
    // Ends the cut first so input and flags are restored, then wipes ambient and prop state.
    // plotSlot -1 makes the next ambient packet count as a new plot.
    if (cur != null) {
      end(c);
    }
    cur = null;
    sky = "";
    fires = List.of();
    steam = List.of();
    ground = List.of();
    puddles = List.of();
    line = null;
    plotSlot = -1;
    TideArenaFx.clear();
    WombProp.clear();
    ParadeFx.clear();
    EstateFx.clear();
  }

  /**
   * Only cuts that freeze the player and have keyframes drive the camera. Other cuts still get
   * slow motion and subtitles.
   */
  static boolean camera() {
    return cur != null && cur.freeze && !cur.keys.isEmpty();
  }

  public static boolean active() {
    return cur != null;
  }

  public static String playing() {
    return cur == null ? "" : cur.name;
  }

  /**
   * 컷 재생 경과 틱. 컷이 없으면 -1.
   */
  static double time(float delta) {
    // Uses the partial-tick clock so the camera moves smoothly between ticks.
    return cur == null ? -1 : ClientState.time(delta) - cur.t0;
  }

  /**
   * 카메라가 플레이어 눈 위치에서 떨어져 있는가.
   */
  static boolean detached() {
    // Reports detached when there is no player or no frame has been computed yet. Otherwise it
    // compares lastEye with base, or with the interpolated player eye if base is null.
    if (!camera()) {
      return false;
    }
    class_310 c = class_310.method_1551();
    class_243 eye = lastEye;
    CineMath.Pose b = base;
    if (c.field_1724 == null || eye == null) {
      return true;
    }
    class_243 real = b != null ? b.eye() : c.field_1724.method_5836(c.method_1488());
    return eye.method_1025(real) > 1.0;
  }

  /**
   * 카메라 가까이 있는 생물을 숨길지. 컷 카메라 중에만.
   */
  static boolean hideNear(class_1297 e) {
    // The boss and non-living entities are never hidden, and the local player only when the camera
    // has left its eye. An entity is hidden if the camera is inside its box grown by 0.6, or
    // within 2 blocks of its centre (squared distance under 4).
    if (!camera() || lastEye == null || cur == null) {
      return false;
    }
    if (e.method_5628() == cur.bossId || !(e instanceof class_1309)) {
      return false;
    }
    if (e == class_310.method_1551().field_1724 && !detached()) {
      return false;
    }
    return e.method_5829().method_1014(0.6).method_1006(lastEye) || e.method_5829().method_1005().method_1025(lastEye) < 4.0;
  }

  /**
   * 컷 종료 판정, 감속 구간, 입력 동결을 매 틱 갱신한다.
   */
  static void tick(class_310 mc) {
    // Ends the cut when the player is gone or dead, is outside Plots.WORLD or the mission area, or
    // elapsed exceeds ticks by more than 2. pose has already stopped the camera at ticks.
    Cine cine = cur;
    class_746 me = mc.field_1724;
    if (cine != null) {
      boolean gone = me == null || mc.field_1687 == null || !me.method_5805()
          || mc.field_1687.method_27983() != Plots.WORLD || MissionClient.inside == null;
      double t = ClientState.ticks - cine.t0;
      if (gone || t > cine.ticks + 2) {
        end(mc);
      }
    }
    // Re-read because end may just have cleared cur.
    Cine live = cur;
    // Leaving the mission area clears the plot props. The check on rects and puddles stops it
    // clearing again on every tick afterward.
    if (MissionClient.inside == null && (TideArenaFx.rects() > 0 || !puddles.isEmpty())) {
      TideArenaFx.clear();
      WombProp.clear();
      ParadeFx.clear();
      EstateFx.clear();
      puddles = List.of();
    }
    // Later matching windows override earlier ones. With no cut or no matching window, the rate
    // returns to 1.
    float rate = 1f;
    if (live != null) {
      double t = ClientState.ticks - live.t0;
      for (Slow slow : live.slows) {
        if (t >= slow.t() && t < slow.t() + slow.len()) {
          rate = slow.rate();
        }
      }
    }
    Pyro.timeScale = rate;
    if (live != null && live.freeze && live.bossId >= 0 && mc.field_1687 != null
        && mc.field_1687.method_8469(live.bossId) instanceof class_1309 boss) {
      boss.field_6235 = 0;
    }
    // The first frozen tick saves the real input and installs Frozen. The instanceof check stops
    // later ticks from saving Frozen over it.
    if (live != null && live.freeze && me != null) {
      if (!(me.field_3913 instanceof Frozen)) {
        live.savedInput = me.field_3913;
        me.field_3913 = new Frozen();
      }
      // 쌓인 공격/사용 입력을 버린다.
      while (mc.field_1690.field_1886.method_1436()) {
      }
      while (mc.field_1690.field_1904.method_1436()) {
      }
      // Also clears the pressed state, so a key held when the cut started does not keep acting.
      mc.field_1690.field_1886.method_23481(false);
      mc.field_1690.field_1904.method_23481(false);
      // Look and previous look are pinned to the start values and velocity is zeroed, so the
      // player neither turns nor drifts.
      me.method_36456(live.yaw0);
      me.method_36457(live.pitch0);
      me.field_5982 = live.yaw0;
      me.field_6004 = live.pitch0;
      me.method_18799(class_243.field_1353);
    }
    // Both effect helpers tick every tick, whether or not a cut is playing.
    CineFx.tick(mc);
    EstateFx.tick(mc);
  }

  // 컷 중 이동 입력을 모두 막는 입력.
  @Environment(EnvType.CLIENT)
	static final class Frozen extends class_744 {
    /**
     * Ignores its arguments and never reads keys. Both movement axes are set to zero and all six
     * key flags to false on each call.
     */
    @Override
    public void method_3129(boolean slowDown, float slowDownFactor) {
      field_3907 = 0f;
      field_3905 = 0f;
      field_3906 = false;
      field_3908 = false;
      field_3909 = false;
      field_3910 = false;
      field_3903 = false;
      field_3904 = false;
    }
  }

  /**
   * 컷 카메라 중 구역 안의 투사체나 아이템인지.
   */
  static boolean holdEntity(class_1297 e) {
    // Only projectiles and item entities qualify, never living ones. They must lie inside the
    // mission square [x0, x0 + size) on x and z; y is not checked.
    if (!camera() || e instanceof class_1309 || MissionClient.inside == null) {
      return false;
    }
    if (!(e instanceof class_1676) && !(e instanceof class_1542)) {
      return false;
    }
    MissionClient.Inside in = MissionClient.inside;
    return e.method_23317() >= in.x0()
        && e.method_23317() < in.x0() + in.size()
        && e.method_23321() >= in.z0()
        && e.method_23321() < in.z0() + in.size();
  }

  /**
   * 현재 카메라 포즈를 {x, y, z, yaw, pitch}로 돌려준다. 컷 카메라가 아니면 null.
   */
  @Nullable
	static double[] frame(float delta) {
    // lastEye follows the camera for detached and hideNear, and is null whenever there is no cut
    // camera.
    CineMath.Pose p = pose(delta);
    if (p == null) {
      lastEye = null;
      return null;
    }
    lastEye = p.eye();
    return new double[]{p.eye().field_1352, p.eye().field_1351, p.eye().field_1350, p.yaw(), p.pitch()};
  }

  /**
   * 0 means no fov override. The pose is computed a second time here, separately from frame.
   */
  static double fov(float delta) {
    CineMath.Pose p = pose(delta);
    return p == null ? 0 : p.fov();
  }

  /**
   * 이번 프레임의 카메라 포즈. 복귀 구간에서는 플레이어 시점으로 섞는다.
   */
  @Nullable
	static CineMath.Pose pose(float delta) {
    if (!camera()) {
      return null;
    }
    class_310 c = class_310.method_1551();
    class_746 me = c.field_1724;
    if (me == null || c.field_1687 == null) {
      return null;
    }
    Cine cine = cur;
    // Cut-relative time including the partial tick.
    double t = time(delta);

    // From ticks onward the cut camera stops, even though tick keeps the cut alive for two more
    // ticks.
    if (t >= cine.ticks) {
      return null;
    }

    // The player's fov setting, passed to the return blend as its target fov.
    double fov = c.field_1690.method_41808().method_41753();
    // Blends from the cut pose at returnAt toward the player's real pose; e.g. returnAt 100, ticks
    // 140 and t 120 give a weight of 20/40 = 0.5. span is at least 1, so the divisor is never
    // zero.
    if (t >= cine.returnAt) {
      if (cine.retFrom == null) {
        cine.retFrom = CineMath.at(resolve(cine, delta), cine.returnAt);
      }
      CineMath.Pose a = base != null ? base : new CineMath.Pose(me.method_5836(delta), cine.yaw0, cine.pitch0, 0);
      double span = Math.max(1, cine.ticks - cine.returnAt);
      CineMath.Pose bl = CineMath.blend(cine.retFrom, a, (t - cine.returnAt) / span, fov);
      // 복귀 중에도 플레이어 눈에서 벽을 넘지 않게 자른다.
      class_243 pos = clip(c, a.eye(), bl.eye());
      // clip returns target itself when nothing is hit, so the reference check reuses bl
      // unchanged.
      return pos == bl.eye() ? bl : new CineMath.Pose(pos, bl.yaw(), bl.pitch(), bl.fov());
    }

    // Cleared on every frame before returnAt, so entering the return phase computes it fresh.
    cine.retFrom = null;
    CineMath.Pose pose = CineMath.at(resolve(cine, delta), t);
    // 보스 기준 구간에서는 보스 눈에서 벽 앞까지 자르고 벽 안이면 빼낸다.
    if (lastBossEye != null && bossKeyAround(cine, t) && !ClientBreak.on("cineoccl")) {
      class_243 eye = unstick(c, clip(c, lastBossEye, pose.eye()), lastBossEye);
      if (eye.method_1025(pose.eye()) > 1e-6) {
        pose = new CineMath.Pose(eye, pose.yaw(), pose.pitch(), pose.fov());
      }
    }
    return pose;
  }

  /**
   * 키프레임을 이번 프레임의 보스 위치와 방향 기준 월드 좌표로 푼다. 보스 기준 키는 가리지 않는 후보 방향을 골라 쓴다.
   */
  static List<CineMath.Key> resolve(Cine cine, float delta) {
    class_310 c = class_310.method_1551();
    class_1297 b = cine.bossId >= 0 && c.field_1687 != null ? c.field_1687.method_8469(cine.bossId) : null;
    class_243 pos = cine.bossPos;
    float yaw = cine.bossYaw;
    float eyeH = 1.3f;
    float chestH = 1.6f;
    // The live position is used while the boss is alive, or while it is living and its field_6213
    // is under 40; otherwise the cached bossPos and bossYaw stay. Without an entity, the fixed
    // heights 1.3 and 1.6 stand in.
    if ((b != null && b.method_5805()) || (b instanceof class_1309 le && le.field_6213 < 40)) {
      pos = b.method_30950(delta);
      // Living bosses use yaw interpolated by delta between two yaw fields; other entities use
      // their plain yaw.
      yaw = b instanceof class_1309 l ? class_3532.method_16439(delta, l.field_6220, l.field_6283) : b.method_36454();
      eyeH = b.method_5751();
      chestH = b.method_17682();
      cine.bossPos = pos;
      cine.bossYaw = yaw;
    }
    // Horizontal unit axes from yaw; e.g. yaw 0 gives fwd (0, 0, 1) and right (-1, 0, 0).
    double rad = Math.toRadians(yaw);
    class_243 fwd = new class_243(-Math.sin(rad), 0, Math.cos(rad));
    class_243 right = new class_243(-Math.cos(rad), 0, -Math.sin(rad));
    class_243 eye = pos.method_1031(0, eyeH, 0);
    // The chest point sits at 55% of the entity height.
    class_243 chest = pos.method_1031(0, chestH * 0.55, 0);
    lastBossEye = eye;

    List<CineMath.Key> out = new ArrayList<>(cine.keys.size());
    // Relative keys are laid out around the boss's feet, not its eye.
    class_243 anchor = pos;
    for (int i = 0; i < cine.keys.size(); i++) {
      Key k = cine.keys.get(i);
      class_243 cam = k.eye();
      if (k.bossEye() && k.rel() != null) {
        // Before t - 4 the stored pick, or 0, is used without being stored.
        int pick = time(delta) < k.t() - 4
            ? cine.pick.getOrDefault(i, 0)
            : cine.pick.computeIfAbsent(
                i,
                idx -> {
                  // 키 4틱 전부터 한 번만 고르고 이후로는 고정한다.
                  int best = 0;
                  // blocked is the clear fraction of the eye-to-candidate line. 1 means fully
                  // open; a wall halfway along a 10-block line gives (5 - 0.3)/10 = 0.47.
                  double bestScore = -1;
                  for (int cand = 0; cand < 4; cand++) {
                    class_243 at = relPos(anchor, right, fwd, k.rel(), cand);
                    double d = at.method_1022(eye);
                    double blocked = d < 0.001 ? 1 : clip(c, eye, at).method_1022(eye) / d;
                    if (blocked >= 0.85 && bodyBetween(c, at, eye, b)) {
                      blocked = 0.8;  // 몸이 가리면 막힌 것으로 친다.
                    }
                    if (blocked >= 0.85) {
                      return cand;  // 처음으로 트인 후보를 쓴다.
                    }
                    if (blocked > bestScore) {
                      bestScore = blocked;
                      best = cand;
                    }
                  }
                  return best;
                });
        // The chosen candidate is clipped from the boss eye and pushed out of blocks. With
        // "cineoccl" on, candidate 0 lowered by 2.2 blocks is used instead.
        cam = relPos(anchor, right, fwd, k.rel(), pick);
        if (!ClientBreak.on("cineoccl")) {
          cam = unstick(c, clip(c, eye, cam), eye);
        } else {
          cam = relPos(anchor, right, fwd, k.rel(), 0).method_1031(0, -2.2, 0);
        }
      }
      // lookKind 1 aims at the boss eye, 2 at the chest, 3 at 22% of the way from the eye toward
      // the nearest meteor, 4 at 1.3 above the eye, and anything else at the key's own look point.
      class_243 look = k.lookKind() == 1
          ? eye
          : k.lookKind() == 2
          ? chest
          : k.lookKind() == 3
          ? eye.method_35590(meteor(c, pos, delta), 0.22)
          : k.lookKind() == 4 ? eye.method_1031(0, 1.3, 0) : k.look();
      out.add(new CineMath.Key(k.t(), cam, look, k.fov(), k.cut()));
    }
    return out;
  }

  /**
   * 시각 t가 보스 기준 키에 걸쳐 있는가.
   */
  static boolean bossKeyAround(Cine c, double t) {
    // Assumes keys are in ascending t. Returns true if the key at or before t is boss-relative, or
    // if the next key is boss-relative and not a cut.
    Key prev = null;
    Key next = null;
    for (Key k : c.keys) {
      if (k.t() <= t) {
        prev = k;
      } else {
        next = k;
        break;
      }
    }
    return (prev != null && prev.bossEye()) || (next != null && next.bossEye() && !next.cut());
  }

  /**
   * 현재 키가 보스를 바라보는 샷인가.
   */
  static boolean bossShot(float delta) {
    // Uses the last key at or before t, or the first key when t precedes them all. Always false
    // during the return phase.
    Cine c = cur;
    if (!camera() || c == null || c.keys.isEmpty()) {
      return false;
    }
    double t = time(delta);
    if (t >= c.returnAt) {
      return false;
    }
    Key o = c.keys.get(0);
    for (Key k : c.keys) {
      if (k.t() <= t) {
        o = k;
      }
    }
    return o.lookKind() == 1 || o.lookKind() == 2 || o.lookKind() == 4;
  }

  /**
   * -1 when no cut is playing.
   */
  static int bossId() {
    return cur == null ? -1 : cur.bossId;
  }

  /**
   * from 과 to 사이를 skip 외의 보이는 생물이 가리는가.
   */
  static boolean bodyBetween(class_310 c, class_243 from, class_243 to, @Nullable class_1297 skip) {
    // Searches visible, non-spectator living entities, except skip, in the segment's bounding box
    // grown by 1. There is a hit when the segment crosses an entity box grown by 0.3.
    if (c.field_1687 == null) {
      return false;
    }
    class_238 box = new class_238(from, to).method_1014(1.0);
    for (class_1297 e : c.field_1687.method_8333(skip,
        box,
        x -> x instanceof class_1309 && !x.method_7325() && !x.method_5767())) {
      if (e.method_5829().method_1014(0.3).method_992(from, to).isPresent()) {
        return true;
      }
    }
    return false;
  }

  // 후보 번호에 따라 상대 좌표를 좌우 반전하거나 90도씩 돌린다.
  static class_243 relPos(class_243 anchor, class_243 right, class_243 fwd, float[] rel, int pick) {
    // rel is (lateral, height, back). Candidate 0 uses it as given, 1 mirrors it, and 2 and 3 swap
    // the lateral and back axes; e.g. (2, 1, 5) gives (-2, 1, 5), (-5, 1, 2) and (5, 1, -2). The
    // result is anchor + right*lat + up*hgt + fwd*bk.
    double lat = rel[0];
    double hgt = rel[1];
    double bk = rel[2];
    switch (pick) {
      case 1 -> lat = -lat;
      case 2 -> {
        double old = lat;
        lat = -bk;
        bk = old;
      }
      case 3 -> {
        double old = lat;
        lat = bk;
        bk = -old;
      }
      default -> {
      }
    }
    return anchor.method_1019(right.method_1021(lat)).method_1031(0, hgt, 0).method_1019(fwd.method_1021(bk));
  }

  /**
   * 보스에 가장 가까운 메테오 위치. 없으면 보스 위 30칸.
   */
  static class_243 meteor(class_310 c, class_243 boss, float delta) {
    // Searches 80 blocks horizontally and 120 vertically around the boss, keeping the meteor with
    // the smallest squared distance.
    MeteorEntity best = null;
    double bd = Double.MAX_VALUE;
    if (c.field_1687 != null) {
      for (MeteorEntity m : c.field_1687.method_8390(
          MeteorEntity.class, new class_238(boss, boss).method_1009(80, 120, 80), e -> true)) {
        double d = m.method_5707(boss);
        if (d < bd) {
          bd = d;
          best = m;
        }
      }
    }
    return best != null ? best.method_30950(delta) : boss.method_1031(0, 30, 0);
  }

  /**
   * 블록 안에 박힌 eye 를 toward 쪽으로 조금씩 밀어 빼낸다. 끝내 못 빠지면 1.5칸 위.
   */
  static class_243 unstick(class_310 c, class_243 eye, class_243 toward) {
    // Steps at most 0.25 toward toward, using len/8 for short paths, for up to 24 steps, and
    // returns the first point whose block fails the state check. With len 1 the step is 0.125, so
    // it can pass the target.
    if (c.field_1687 == null) {
      return eye;
    }
    class_243 dir = toward.method_1020(eye);
    double len = dir.method_1033();
    if (len < 0.001) {
      return eye;
    }
    class_243 step = dir.method_1021(Math.min(0.25, len / 8.0) / len);
    class_243 p = eye;
    for (int i = 0; i < 24; i++) {
      class_2338 bp = class_2338.method_49638(p);
      if (!c.field_1687.method_8320(bp).method_26216(c.field_1687, bp)) {
        return p;
      }
      p = p.method_1019(step);
    }
    return eye.method_1031(0, 1.5, 0);
  }

  /**
   * Ray-casts from from to target. On a block hit it returns the hit point backed off 0.3 toward
   * from; e.g. from 0 to 10 with a hit at 6 gives 5.7. Otherwise it returns the same target
   * object.
   */
  static class_243 clip(class_310 c, class_243 from, class_243 target) {
    if (c.field_1687 == null || c.field_1724 == null) {
      return target;
    }
    class_3965 hit = c.field_1687.method_17742(new class_3959(from, target, class_3959.class_3960.field_23142,
        class_3959.class_242.field_1348, c.field_1724));
    if (hit.method_17783() != class_239.class_240.field_1332) {
      return target;  // 장애물 없음.
    }
    class_243 d = target.method_1020(from);
    double len = d.method_1033();
    if (len < 1e-4) {
      return target;
    }
    // 맞은 지점에서 0.3칸 앞에 멈춘다.
    return hit.method_17784().method_1020(d.method_1021(0.3 / len));
  }

  static void hud(class_332 g, float delta) {
    Cine c = cur;
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null) {
      return;
    }
    // 겹치면 나중 자막이 이긴다. 컷 자막이 없으면 단독 줄을 쓴다.
    double t = c == null ? 0 : time(delta);
    Sub sub = null;
    if (c != null) {
      for (Sub s : c.subs) {
        if (t >= s.t() && t < s.t() + s.len()) {
          sub = s;
        }
      }
    }
    // The standalone line is used only when no cut subtitle matched. Once expired it is set to
    // null, so it is no longer checked.
    if (sub == null && line != null) {
      double lt = ClientState.time(delta) - lineAt;
      if (lt >= 0 && lt < line.len()) {
        sub = line;
        t = lt;
      } else if (lt >= line.len()) {
        line = null;
      }
    }
    if (sub == null) {
      return;
    }
    String text = class_2561.method_43471(sub.key()).getString();
    class_327 font = mc.field_1772;
    int sw = g.method_51421();
    int sh = g.method_51443();
    // Fades in over 4 ticks and out over 5; e.g. a 40-tick subtitle is at 0.5 two ticks in and 0.2
    // one tick before its end. Below alpha 8 nothing is drawn.
    double fade = class_3532.method_15350(
        Math.min((t - sub.t()) / 4.0, (sub.t() + sub.len() - t) / 5.0), 0, 1);
    int alpha = (int) (fade * 255);
    if (alpha < 8) {
      return;
    }
    float scale = 1.5f;
    int tw = font.method_1727(text);
    // Drawn at 1.5x scale, centred horizontally, with its offset from the screen bottom in
    // unscaled pixels.
    int y = sh - (camera() ? 46 : 92);  // 컷 카메라 중엔 더 아래에 그린다.
    g.method_51448().method_22903();
    g.method_51448().method_46416(sw / 2f, y, 0);
    g.method_51448().method_22905(scale, scale, 1);
    int pad = 4;
    // The background alpha is 150/255 of the text alpha, packed into the top byte.
    g.method_25294(-tw / 2 - pad, -pad + 1, tw / 2 + pad, 9 + pad - 1, (alpha * 150 / 255) << 24 | 0x080608);
    // Named voices get their own colours; any other voice, including null, is white.
    int col =
        "radio".equals(sub.voice())
            ? 0xA8D8F0
            : "jogo".equals(sub.voice())
            ? 0xFFD8B0
            : "dagon".equals(sub.voice())
            ? 0xC4F0E2
            : "naoya".equals(sub.voice()) ? 0xF0E2B0 : 0xFFFFFF;
    g.method_51433(font, text, -tw / 2, 0, alpha << 24 | col, true);
    g.method_51448().method_22909();
    // Counts only the frames in which a subtitle was actually drawn.
    subFrames++;
  }

  /**
   * soot 하늘 농도. 하늘이 바뀐 뒤 40틱에 걸쳐 이전 값에서 목표로 보간한다.
   */
  static double soot(double now) {
    double lt = class_3532.method_15350((now - skyAt) / 40.0, 0, 1);  // 2초 페이드
    double target = "soot".equals(sky) ? 1 : 0;
    // e.g. skyFrom 0 and a soot target of 1, ten ticks after the change, give 0 + 1 * 0.25 = 0.25.
    return skyFrom + (target - skyFrom) * lt;
  }

  /**
   * 구역 안일 때의 현재 soot 농도. 밖이면 0.
   */
  static double sootNow() {
    // Outside the mission area this is 0 regardless of sky.
    return MissionClient.inside == null ? 0 : soot(ClientState.now());
  }

}
