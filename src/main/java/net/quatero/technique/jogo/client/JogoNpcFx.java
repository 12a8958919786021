/*
 * Plays an entity's effect packets on the client by reading a leading subtype byte. Subtype 0
 * replaces the entity's eruption column with a new Erupt. Subtype 1 only reads its payload.
 * Subtype 2 plays a landing impact through land. The effects go into VolcanoFx.EFFECTS, which
 * calls the tick, light and render methods of Erupt and CrushShadow. land also removes any
 * CrushShadow near the impact point, so a warning decal ends when its landing arrives.
 */
package net.quatero.technique.jogo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.CraterCaster;
import net.quatero.technique.jogo.VolcanoNet;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

/** Client-side effects of the Jogo NPC: eruption column, crush landing impact and the crush warning decal.
 * The static counters track how many of each fx packet were handled. */
@Environment(EnvType.CLIENT)
final class JogoNpcFx {
    static int erupts;
    static int crushRings;
    static int crushLands;

    private JogoNpcFx() {
    }

    static void onFx(class_1297 e, class_2540 b) {
	// An unknown subtype reads nothing more, so any bytes after it stay unread.
	switch (b.readByte()) {
	case 0 -> {
	    int life = b.method_10816();
	    float k = b.readFloat();
	    // The removal runs before the null and life check, so a packet with life 0 stops the
	    // entity's running column without starting a new one.
	    VolcanoFx.EFFECTS.removeIf(fx -> fx instanceof Erupt E && E.e == e);
	    if (e != null && life > 0) {
		VolcanoFx.add(new Erupt(e, life, k));
		erupts++;
	    }
	}
	case 1 -> {
	    // payload is read to keep the buffer aligned; nothing is drawn for it here
	    VolcanoNet.readPos(b);
	    b.readFloat();
	    b.method_10816();
	    crushRings++;
	}
	case 2 -> {
	    land(VolcanoNet.readPos(b), b.readFloat());
	    crushLands++;
	}
	default -> {
	}
	}
    }

    static void land(class_243 p, float r) {
	// method_1025 gives squared distance, so it is compared with (r + 3) squared rather than
	// taking a root; for r = 2 this removes shadows whose point lies within 5 blocks.
	VolcanoFx.EFFECTS.removeIf(fx -> fx instanceof CrushShadow s && s.p.method_1025(p) < (r + 3) * (r + 3));
	// dense ring of stone chunks + ground haze + fire where it hit
	for (int i = 0; i < 18; ++i) {
	    // The 18 angles are spaced 20 degrees apart, each shifted by a small jitter scaled by 0.1.
	    double a = i / 18.0 * Math.PI * 2 + Pyro.g() * 0.1;
	    class_243 dir = new class_243(Math.cos(a), 0, Math.sin(a));
	    Pyro.smoke(p.method_1019(dir.method_1021(0.6)).method_1031(0, 0.2, 0), dir.method_1021(0.16 + Pyro.f() * 0.08).method_1031(0, 0.03, 0), 30 + Pyro.R.method_43048(20))
		    .size(0.5F, 1.4F).heat(0.2F).alpha(0.6F).albedo(0x5A5048).drag(0.86F).buoy(0.002F).emit();
	    // Chunks spawn only on even i, which gives 9 of the 18 directions.
	    if (i % 2 == 0)
		QuateroParticle.spawnBudget("jogo_chunk", p.method_1019(dir.method_1021(0.4)).method_1031(0, 0.3, 0), dir.method_1021(0.18).method_1031(0, 0.25 + Pyro.f() * 0.15, 0), 26)
			.size(0.16F, 0.1F).color(0xFFB060, 0x3A2A22).gravity(0.06F).spin(0.4F);
	}
	for (int i = 0; i < 6; ++i)
	    Pyro.fire(p.method_1031(Pyro.g() * 0.5, 0.2, Pyro.g() * 0.5), new class_243(Pyro.g() * 0.05, 0.08, Pyro.g() * 0.05), 8 + Pyro.R.method_43048(4))
		    .size(0.4F, 0.9F).heat(1.0F).fireEnd(0.7F).buoy(0.01F).albedo(0x2A2220).emit();
	// The flash radius grows with r: r = 2 gives 10.
	VolcanoFx.add(new VolcanoFx.Flash(p.method_1031(0, 0.6, 0), 2.2F, 3, r * 3 + 4, 0.9F));
	class_310 cl = class_310.method_1551();
	if (cl.field_1724 != null) {
	    double d = cl.field_1724.method_19538().method_1022(p);
	    // Shake strength falls linearly to zero at 18 blocks; a player 9 blocks away gets 0.55 *
	    // 0.5 = 0.275.
	    if (d < 18)
		PostFx.shake((float) (0.55 * (1 - d / 18)), 8);
	}
    }

    /** Sustained lava column: continuous fire + rising smoke + embers + flame light. */
    @Environment(EnvType.CLIENT)
    static final class Erupt implements VolcanoFx.Effect {
	final class_1297 e;
	final int life;
	/**
	 * k scales the column's flame height, rise speed, smoke size and light.
	 */
	final float k;
	int age;

	Erupt(class_1297 e, int life, float k) {
	    this.e = e;
	    this.life = life;
	    this.k = k;
	}

	@Override
	public boolean tick() {
	    // Returning false drops the effect once its entity is removed.
	    if (e.method_31481())
		return false;
	    class_243 base = CraterCaster.crater(e, 1.0F);
	    // The envelope ramps from 0 to 1 over the first 5 ticks and back to 0 over the last 6;
	    // with life 40, age 2 gives 0.4 and age 37 gives 0.5.
	    float grow = (float) class_3532.method_15350(age / 5.0, 0, 1) * (float) class_3532.method_15350((life - age) / 6.0, 0, 1);
	    for (int i = 0; i < Pyro.q(4, 3, 2); ++i)
		Pyro.fire(base.method_1031(Pyro.g() * 0.06, 0.05, Pyro.g() * 0.06),
			new class_243(Pyro.g() * 0.025, 0.32 + 0.12 * k + Pyro.f() * 0.08, Pyro.g() * 0.025), 9 + Pyro.R.method_43048(5)).size(0.18F * grow + 0.05F, 0.7F * grow * k + 0.2F)
			.heat(1.15F).fireEnd(0.6F).buoy(0.02F).drag(0.9F).albedo(0x2A2220).emit();
	    // Smoke spawns only on even ticks, half the rate of the fire.
	    if (age % 2 == 0)
		Pyro.smoke(base.method_1031(0, 0.8 + Pyro.f() * 0.6, 0), new class_243(Pyro.g() * 0.02, 0.12 + Pyro.f() * 0.05, Pyro.g() * 0.02), 60 + Pyro.R.method_43048(30)).size(0.5F, 1.8F * k + 0.6F)
			.heat(0.7F).alpha(0.85F).albedo(0x231C1A).buoy(0.004F).drag(0.95F).turb(0.015F).emit();
	    for (int i = 0; i < 2; ++i)
		QuateroParticle.spawnBudget("jogo_ember", base.method_1031(0, 0.3, 0), new class_243(Pyro.g() * 0.12, 0.3 + Pyro.f() * 0.25, Pyro.g() * 0.12), 26 + Pyro.R.method_43048(10)).glow()
			.size(0.07F, 0.02F).color(0xFFF6D8, 0xF06018).gravity(0.025F).stretch(1.8F);
	    // The pre-increment keeps the effect alive for exactly life calls.
	    return ++age < life;
	}

	@Override
	public void light(float td) {
	    // This is the same envelope as in tick, with the partial tick td added so the light fades
	    // smoothly between ticks.
	    float grow = (float) class_3532.method_15350((age + td) / 5.0, 0, 1) * (float) class_3532.method_15350((life - age - td) / 6.0, 0, 1);
	    JogoLight.add(CraterCaster.crater(e, td).method_1031(0, 0.8, 0), 9 + 4 * k, (0.9F + 0.4F * k) * grow, 0xFF8A3A);
	}

	@Override
	public void render(class_4587 ms, class_4184 cam, float td) {
	}
    }

    /** Warning decal and closing ring on the ground under a crush landing spot. */
    @Environment(EnvType.CLIENT)
    static final class CrushShadow implements VolcanoFx.Effect {
	final class_243 p;
	final float r;
	final int life;
	int age;

	CrushShadow(class_243 p, float r, int life) {
	    this.p = p;
	    this.r = r;
	    this.life = life;
	}

	@Override
	public boolean tick() {
	    // The decal lasts 4 ticks past life unless land removes it first.
	    return ++age < life + 4;
	}

	@Override
	public void render(class_4587 ms, class_4184 cam, float td) {
	    // Progress t is clamped, so during the 4 extra ticks the decal stays at its final look.
	    double t = class_3532.method_15363((age + td) / life, 0.0F, 1.0F);
	    class_243 c = cam.method_19326();
	    double gy = JogoGround.below(GroundFx.NEAR, p, 6);
	    // If no ground is found within 6 blocks below, nothing is drawn this frame.
	    if (Double.isNaN(gy))
		return;
	    class_243 gp = new class_243(p.field_1352, gy, p.field_1350);
	    class_287 vc = Draw.glow(JogoDraw.SHADOW, Draw.Blend.ALPHA, true);
	    // The decal shrinks from 2.5r to 2r in diameter while its opacity rises from 0.25 to 0.8.
	    JogoGround.flat(vc, ms, gp, c, (float) (2 * r * (1.25 - 0.25 * t)), 0, Draw.argb(0.25 + 0.55 * Easing.outCubic(t), 0x0A0606), GroundFx.NEAR, 1, "jogo.crush_shadow");
	    Draw.end();
	    // The ring closes from 1.8r down to r.
	    double cr = r * (1.8 - 0.8 * Easing.inOutSine(t));
	    class_287 rb = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
	    float tw = 0.7F + 0.3F * class_3532.method_15374((float) (ClientState.time(td) * 1.2));
	    // The ring turns pale over the last fifth of progress (t > 0.8), and its alpha flickers
	    // with the sine twinkle tw.
	    JogoGround.ringLine(rb, ms.method_23760().method_23761(), c, gp, cr, 40, 1, 0.04, 0.2F, Draw.argb((0.5 + 0.5 * t) * tw, t > 0.8 ? 0xFFF6D8 : 0xF06018), GroundFx.NEAR,
		    "jogo.crush_ring");
	    Draw.end();
	}
    }
}
