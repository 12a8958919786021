/*
 * Guards the server difficulty while any mission runs. A request to lower it is cancelled before
 * vanilla applies it, then counted and logged, while raising or keeping the difficulty passes
 * through untouched.
 */
package net.quatero.survival.mixin;

import net.quatero.Quatero;
import net.quatero.survival.mission.Missions;
import net.minecraft.class_1267;
import net.minecraft.class_2561;
import net.minecraft.class_2632;
import net.minecraft.class_3222;
import net.minecraft.class_5217;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 任務中の難易度低下を拒む。下げる変更だけを弾き、全員へ現在の難易度を送り直して
 * クライアントの表示を揃える。任務の参加者と OP には理由を伝える。
 */
@Mixin(MinecraftServer.class)
abstract class MissionDifficultyMixin {

	@Inject(method = "setDifficulty", at = @At("HEAD"), cancellable = true)
	private void quatero$missionDifficulty(class_1267 difficulty, boolean forceUpdate, CallbackInfo ci) {
		MinecraftServer server = (MinecraftServer) (Object) this;
		class_5217 props = server.method_27728().method_27859();
		class_1267 current = props.method_207();
		// Difficulties are compared by numeric id, so only a strictly lower value is refused. The
		// same or a higher value, or any change with no mission running, falls through to vanilla.
		if (difficulty.method_5461() < current.method_5461() && Missions.anyRunning()) {
			ci.cancel();
			Missions.refusedDifficulty++;
			for (class_3222 p : server.method_3760().method_14571()) {
				// Every online player gets a packet with the unchanged difficulty and the current
				// lock flag, so a client already showing the new value snaps back.
				p.field_13987.method_14364(new class_2632(current, props.method_197()));
				// Level 2 is the operator permission check here. Players who fail both tests get
				// only the display reset.
				if (Missions.memberOf(p.method_5667()) != null || p.method_5687(2)) {
					p.method_7353(class_2561.method_43471("msg.quatero.msn.difficulty"), false);
				}
			}
			Quatero.LOG.info("任務の間なので、難易度を {} から {} へ下げるのを断った", current, difficulty);
		}
	}
}
