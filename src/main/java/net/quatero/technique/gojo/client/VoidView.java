package net.quatero.technique.gojo.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.render.DomainSky;
import net.quatero.client.render.Draw;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.gojo.GojoSounds;
import net.quatero.technique.gojo.VoidDomain;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5944;

import org.jetbrains.annotations.Nullable;

/**
 * Unlimited Void client view: shader sky, fog colour, the victim's FOV kick,
 * flood loop and wave warnings, and the end-of-domain collapse.
 */
@Environment(EnvType.CLIENT)
public final class VoidView extends ClientDomain {

  /** Sky shader; when absent (or under a shader pack) a gradient is drawn instead. */
  static @Nullable class_5944 SKY;

  /** Sky textures, picked by {@link PostFx#quality()}. */
  private static final class_2960 SKY_2K = Draw.tex("sky/void_2k");
  private static final class_2960 SKY_4K = Draw.tex("sky/void_4k");

  /** Near-black fog, also used as the sky colour. */
  private static final class_243 FOG = new class_243(4 / 255.0, 7 / 255.0, 17 / 255.0);

  final int total;
  final boolean waves, mine, viewer, victim;

  /** Added to the local clock so {@link #age()} follows the server's domain age. */
  private double ageOffset;

  double endingAt = -1, endAt = -1;
  int endReason = -1, collapseTicks = 8;
  private boolean fovKicked, floodStarted;
  private int warnedFor = -1;

  /**
   * Reads the spawn payload in a fixed order: age, a skipped float, the wave flag, then total. A
   * player who is neither owner nor viewer, or a missing player, counts as victim.
   */
  VoidView(int id, UUID owner, class_243 pos, float radius, class_2540 buf) {
    super(id, owner, pos, radius);
    int age = buf.method_10816();
    // This value is unused but must still be read so the fields after it line up.
    buf.readFloat();
    waves = buf.method_10816() == 1;
    total = buf.method_10816();
    // With this offset, age() starts at the server's age. For example, a server age of 30 with no
    // local time elapsed reads 30.
    ageOffset = age;
    var mc = class_310.method_1551();
    mine = mc.field_1724 != null && mc.field_1724.method_5667().equals(owner);
    viewer = !mine && mc.field_1724 != null && mc.field_1724.method_7325();
    victim = !mine && !viewer;
    VoidFx.enteredDomain();
    VoidHud.opened(this);
  }

  /** Domain clock. */
  double age() {
    return ClientState.now() - enter + ageOffset;
  }

  /** Whether the domain is frozen at this age. */
  boolean frozenAt(double age) {
    // total - 8 is the end point shared by frozenAt, nextWaveIn, left and tick. Keep these in
    // step.
    return VoidDomain.frozenAt((int) age, true, waves, total - 8);
  }

  /** Time until the next scheduled wave, or -1 if none is scheduled. */
  int nextWaveIn() {
    double age = age();
    int wave = VoidDomain.nextWave((int) age, waves, total - 8);
    // Rounds up so a wave that is still in the future never reads 0. For example, a wave at 50 and
    // an age of 47.3 gives 3.
    return wave < 0 ? -1 : (int) Math.ceil(wave - age);
  }

  /** Remaining time — zero once the domain has begun ending. */
  int left() {
    // Truncates the remaining time. For example, total 200 at age 150.6 gives 41.
    return endAt >= 0 ? 0 : Math.max(0, (int) (total - 8 - age()));
  }

  @Override
  public void tick() {
    if (class_310.method_1551().field_1724 == null) return;
    double age = age();
    // Once, for the victim: a FOV kick on entering.
    if (victim && !fovKicked) {
      fovKicked = true;
      PostFx.kickFov(0.12f, 40, 30);
    }
    // The flood loop starts at age 10 and runs while this domain is live.
    if (victim && !floodStarted && age >= 10) {
      floodStarted = true;
      Sfx.loop(GojoSounds.UV_FLOOD, 1f, VoidFx::floodGain,
        () -> ClientState.domain == this && endAt < 0);
    }
    // Warn the victim once per wave, within 10 of it, unless frozen or shielded.
    if (victim && OmenView.targetCue()) {
      int waveAge = VoidDomain.nextWave((int) age, waves, total - 8);
      // waveAge > 0 skips the -1 that means no wave. warnedFor stops a wave from being warned
      // twice, and a wave that has already arrived is never warned.
      if (waveAge > 0 && waveAge != warnedFor && waveAge - age <= 10 && waveAge - age > 0
        && !VoidFx.selfFrozen() && VoidFx.shieldK < .5f) {
        warnedFor = waveAge;
        Sfx.ui(GojoSounds.UV_WAVE, 1f, 1f); // one warning per wave
      }
    }
  }

  @Override
  public void onEvent(int tag, class_2540 buf) {
    switch (tag) {
      case 1 -> {
        // Rebase our clock onto the server's age.
        int age = buf.method_10816();
        // These two fields are read only to consume the payload.
        buf.readBoolean();
        buf.method_10816();
        // Shifts the offset so age() now equals the server value. For example, a server age of 100
        // against a local 98.5 adds 1.5.
        ageOffset += age - age();
        GojoClientState.voidWaveAt = ClientState.ticks;
      }
      case 2 -> endingAt = ClientState.now();
      case 3 -> {
        endReason = buf.method_10816();
        // Kept at least 1 because renderSky divides by it.
        collapseTicks = Math.max(1, buf.method_10816());
        endAt = ClientState.now();
        GojoClientState.voidEndAt = ClientState.ticks;
        ClientState.transitionColor = 0xFFFFFFFF;
        Sfx.ui(GojoSounds.UV_END, 1.2f, 1f);
        VoidHud.shatter(endReason, collapseTicks);
      }
      default -> {}
    }
  }

  /** Loads the sky texture ahead of first use; a missing texture is ignored. */
  static void preloadSky() {
    try {
      class_310.method_1551().method_1531().method_4619(PostFx.quality() >= 2 ? SKY_4K : SKY_2K);
    } catch (RuntimeException ignored) {}
  }

  /**
   * Draws the textured sky sphere with the sky shader, without depth writes or
   * culling; falls back to a gradient when the shader is missing or a shader
   * pack is active.
   */
  @Override
  public void renderSky(WorldRenderContext ctx) {
    var sky = SKY;
    if (sky == null || PostFx.shaderPack()) {
      DomainSky.gradient(ctx, 0x0A1224, 0x141C30, 4, 1);
      return;
    }
    double age = ClientState.time(ctx.tickDelta());
    Shaders.set(sky, "Spin", spin());
    Shaders.set(sky, "Time", (float) age);
    Shaders.set(sky, "Twinkle", PostFx.quality() >= 1 ? 1f : 0f);
    Shaders.set(sky, "Ink", 0.78f);
    // Darken the sky by up to 60% over the collapse.
    float fade = endAt >= 0
      ? (float) (1 - class_3532.method_15350((ClientState.now() - endAt) / collapseTicks, 0, 1) * .6) : 1f;
    // fade goes from 1 to 0.4 over collapseTicks. Halfway through it is 1 - 0.5 * 0.6 = 0.7.
    Shaders.set(sky, "ColorModulator", fade, fade, fade, 1f);
    RenderSystem.setShader(() -> sky);
    RenderSystem.setShaderTexture(0, PostFx.quality() >= 2 ? SKY_4K : SKY_2K);
    RenderSystem.depthMask(false);
    RenderSystem.disableCull();
    RenderSystem.disableBlend();
    DomainSky.sphere(ctx.matrixStack().method_23760().method_23761(), 32, 16);
    // Puts the modulator back to neutral so the collapse darkening does not stay on the shader.
    Shaders.set(sky, "ColorModulator", 1f, 1f, 1f, 1f);
    RenderSystem.depthMask(true);
    RenderSystem.enableCull();
  }

  /**
   * The sky's rotation: slow linear spin over the domain's life plus a
   * quadratic term over its last 40 before the end.
   */
  float spin() {
    double age = age();
    // fury is zero until 40 before total - 8. For example, with total 200 it starts at age 152,
    // and at age 172 the spin is 0.0688 + 0.012.
    double fury = Math.max(0, age - (total - 8 - 40));
    return (float) (age * .0004 + fury * fury * .00003);
  }

  @Override
  public boolean quietMusic() {
    return true;
  }

  /** No visible floor. */
  @Override
  public double visibleFloor(double x, double z) {
    // NaN means there is no floor height.
    return Double.NaN;
  }

  @Override
  public class_243 fogColor() {
    return FOG;
  }

  @Override
  public @Nullable class_243 skyColor() {
    return FOG;
  }
}
