/*
 * Wires the trait system into the server at init: loads config, forwards each server tick to three
 * tickers, handles join, disconnect, respawn and stop, and installs hook providers that combat and
 * technique code query. The hooks turn active traits into effect blocking, poison immunity, armor
 * bypass, damage multipliers, sealing, feature grants and sight of hidden targets. Two gates lock
 * the domain slot and the limitless sight feature for limitless players lacking SIX_EYES. One
 * grant and revoke path backs both a creative-tool setter and a command tree, with reason turning
 * a refused Result into text; several behaviours change while TraitBreak flags are on.
 */
package net.quatero.trait;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.TraitHooks;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * 禀赋模块：注册事件、禀赋钩子、技能门禁与命令。
 */
public final class TraitModule implements TechniqueModule {
    /**
     * Thrown by set when the trait argument names no Trait; the id goes into the error text.
     */
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(
            id -> class_2561.method_43469("commands.quatero.trait.unknown", id));

    @Override
    public void init() {
        // Loaded before any handler is registered, since the hooks read Traits.cfg on every call.
        Traits.CONFIG = net.quatero.QuateroConfig.load("traits", TraitConfig.class);
        Traits.DATA.toString(); // 触发 Traits 类初始化

        // Per tick: trait state first, then hit timers, then six-eyes reads.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            Traits.tick(s);
            TraitHits.tick(s);
            SixEyesRead.tick(s);
        });
        // 入服：补掷、补发欠下的禀赋并同步
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> join(h.field_14140));
        // Only Traits and SixEyesRead entries for the player's UUID are dropped; TraitHits entries
        // rely on their own tick cleanup.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            Traits.forget(h.field_14140.method_5667());
            SixEyesRead.forget(h.field_14140.method_5667());
        });
        // 重生后重新应用并同步
        ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> {
            // Same apply, forget, sync order as join, run on the new player object.
            Traits.apply(newP);
            Traits.forget(newP.method_5667());
            Traits.sync(newP, true);
        });
        // Clears static runtime state so nothing carries into the next server start within the
        // same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            TraitHits.clear();
            SixEyesRead.clear();
        });

        TraitHooks.register(new TraitHooks.Provider() {
            @Override
            public boolean blocksEffect(class_1309 e, net.minecraft.class_1293 fx) {
                // Checks the effect's type, then whether the entity holds VESSEL; the 'vessel'
                // flag turns off both vessel hooks.
                return Traits.vesselBlocks(fx.method_5579()) && Traits.active(e, Trait.VESSEL) && !TraitBreak.on("vessel");
            }

            @Override
            public boolean poisonImmune(class_1309 e) {
                return Traits.active(e, Trait.VESSEL) && !TraitBreak.on("vessel");
            }

            @Override
            public float armorBypass(class_1309 victim, class_1282 src) {
                // Same filter as TraitHits.afterHit: a player's own damage to someone else, here
                // also requiring SOUL.
                net.minecraft.class_3222 me = src.method_5529() instanceof net.minecraft.class_3222 p ? p : null;
                if (me == null || me == victim || !TraitHits.own(src, me)
                        || !Traits.active(me, Trait.SOUL) || TraitBreak.on("soul")) return 0f;
                // The config value is clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0; every
                // rejected case returns 0.
                return Math.max(0f, Math.min(1f, Traits.cfg().soulArmorBypass));
            }

            @Override
            public float outgoingMul(class_1309 victim, class_1282 src) {
                if (!(src.method_5529() instanceof net.minecraft.class_3222 me) || me == victim
                        || !TraitHits.own(src, me)
                        || !Traits.active(me, Trait.SOUL) || TraitBreak.on("soul")) return 1f;
                // Non-curse victims get 1, meaning no change; curse victims get soulVsCurseMul
                // floored at 0.
                return curse(victim) ? Math.max(0f, Traits.cfg().soulVsCurseMul) : 1f;
            }

            @Override
            public void afterHit(class_1309 victim, class_1282 src, float finalDamage) {
                TraitHits.afterHit(victim, src, finalDamage);
            }

            @Override
            public boolean sealed(class_1309 caster) {
                return TraitHits.sealed(caster);
            }

            // Only the exact feature id with the choso suffix is granted, and only while
            // DEATH_PAINTING is active.
            @Override
            public boolean grants(class_1309 e, String featureId) {
                // 死绘禀赋授予 Choso 形态的血液操术
                return "quatero:blood_manipulation#choso".equals(featureId)
                        && Traits.active(e, Trait.DEATH_PAINTING);
            }

            @Override
            public boolean seesHidden(class_1309 viewer) {
                // 六眼可见隐藏目标
                return Traits.active(viewer, Trait.SIX_EYES) && !TraitBreak.on("sixsight");
            }
        });

        // 黑闪亲和倍率
        net.quatero.combat.Combat.blackFlashAffinity = Traits::blackSparkMul;

        // 需要六眼时锁住领域槽(燃尽时除外)
        net.quatero.jujutsu.Techniques.gateProvider(new net.quatero.jujutsu.Techniques.GateProvider() {
            @Override
            @org.jetbrains.annotations.Nullable
            public net.minecraft.class_2561 locked(net.minecraft.class_1309 e, Technique.Slot slot, boolean alt) {
                // null means unlocked; a positive burnout lifts the lock even when six eyes are
                // needed, and other slots are never locked here.
                return needsSixEyes(e) && slot == Technique.Slot.DOMAIN && !burnt(e)
                        ? net.minecraft.class_2561.method_43471("trait.quatero.six_eyes.lock") : null;
            }
            // Only a player gets the notice and sound, only when this gate's locked returns text
            // and Gates.lockedGrade is negative, so a grade lock's own message is not doubled.
            @Override
            public void denied(net.minecraft.class_1309 e, Technique.Slot slot, boolean alt, net.minecraft.class_2561 why) {
                // 仅在六眼锁生效且没有等级锁时提示
                if (!(e instanceof net.minecraft.class_3222 sp) || locked(e, slot, alt) == null
                        || net.quatero.survival.Gates.lockedGrade(e, slot, alt) >= 0) return;
                sp.method_7353(net.minecraft.class_2561.method_43471("message.quatero.trait.need_six_eyes"), true);
                sp.method_17356(net.minecraft.class_3417.field_15131,
                        net.minecraft.class_3419.field_15248, 0.5f, 0.6f);
            }
        });

        // 需要六眼时锁住无下限的视觉特性
        net.quatero.jujutsu.Techniques.featureGate(new net.quatero.jujutsu.Techniques.FeatureGate() {
            @Override
            @org.jetbrains.annotations.Nullable
            public net.minecraft.class_2561 locked(net.minecraft.class_1309 e, String feature) {
                // Unlike the slot gate, burnout does not lift this lock.
                return "quatero:limitless#sight".equals(feature) && needsSixEyes(e)
                        ? net.minecraft.class_2561.method_43471("trait.quatero.six_eyes.lock") : null;
            }
        });

        // Returns null on success and text on failure: an unknown id or the reason for a refused
        // grant. Revoking always reports success regardless of what revoke returns.
        net.quatero.jujutsu.CreativeTools.traitSetter = (p, id, on) -> {
            Trait trait = Trait.byId(id);
            if (trait == null) return net.minecraft.class_2561.method_43469("commands.quatero.trait.unknown", id);
            if (!on) {
                Traits.revoke(p, trait);
                p.method_7353(net.minecraft.class_2561.method_43469("msg.quatero.creative.trait_removed",
                        net.minecraft.class_2561.method_43471(trait.key())).method_27692(net.minecraft.class_124.field_1075), true);
                return null;
            }
            Traits.Result r = Traits.grant(p, trait);
            if (r == Traits.Result.OK) {
                p.method_7353(net.minecraft.class_2561.method_43469("msg.quatero.creative.trait_added",
                        net.minecraft.class_2561.method_43471(trait.key())).method_27692(net.minecraft.class_124.field_1075), true);
                return null;
            }
            return reason(r, trait, p.method_5682());
        };

        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) -> {
            // The jjk root requires method_9259(2), and tree repeats that requirement on its trait
            // node.
            dispatcher.register(net.minecraft.class_2170.method_9247("jjk")
                    .requires(s -> s.method_9259(2)).then(tree(s -> s.method_9259(2))));
            // With the 'op' flag, a second root, jujutsu, exposes the same tree with no
            // requirement.
            if (TraitBreak.on("op")) {
                dispatcher.register(net.minecraft.class_2170.method_9247("jujutsu").then(tree(s -> true)));
            }
        });
    }

    static boolean curse(class_1309 e) {
        // Either check suffices: a non-null Spirits.of result or a CurseEntity instance.
        return net.quatero.jujutsu.Spirits.of(e) != null
                || e instanceof net.quatero.survival.curse.CurseEntity;
    }

    /**
     * 是否因缺六眼而受限：玩家、本术式为无下限、未持六眼，且 {@code Gates.subject} 非空。
     */
    public static boolean needsSixEyes(class_1309 e) {
        // Non-players never need six eyes. Then, in order: traits enabled and the requirement on
        // (config flag or 'gate1110', with 'gate' overriding both), home technique limitless
        // without SIX_EYES, and finally Gates.subject non-null.
        if (!(e instanceof class_3222 p)) return false;
        if (!Traits.cfg().enabled || (!Traits.cfg().limitlessNeedsSixEyes && !TraitBreak.on("gate1110")) || TraitBreak.on("gate")) return false;
        if (!"quatero:limitless".equals(Traits.home(p)) || Traits.active(p, Trait.SIX_EYES)) return false;
        return net.quatero.survival.Gates.subject(p) != null;
    }

    /** 是否处于燃尽状态。 */
    static boolean burnt(class_1309 e) {
        net.quatero.jujutsu.JujutsuData d = net.quatero.jujutsu.Techniques.data(e);
        // Any positive burnout counts; missing data counts as not burnt.
        return d != null && d.burnout > 0;
    }

    static void join(class_3222 p) {
        if (p.method_5682() == null) return;
        // 已觉醒但未掷过出生禀赋的玩家补掷
        if (Traits.cfg().enabled && Traits.cfg().retroBirthRoll) {
            net.quatero.survival.Progress pr = p.getAttached(net.quatero.survival.SurvivalModule.PROGRESS);
            if (pr != null && pr.roll() && pr.awakened && !Traits.data(p).born) Traits.onBirth(p, pr.innate);
        }
        // 补发欠下的禀赋
        int owed = TraitState.get(p.method_5682()).takeOwed(p.method_5845());
        for (int i = 0; i < owed; i++) Traits.gain(p);
        // apply, forget and sync run after every grant so the client receives the final state
        // once.
        Traits.apply(p);
        Traits.forget(p.method_5667());
        Traits.sync(p, true);
    }

    // ---------- 命令 ----------

    static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.class_2168> TRAITS = (c, b) -> {
            // Suggests every Trait id, whatever the target already holds.
            for (var t : Trait.values()) b.suggest(t.id);
            return b.buildFuture();
    };

    /**
     * grant and revoke take a multi-player selector, list takes exactly one player, and ledger
     * optionally clears.
     */
    static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.class_2168> tree(
            java.util.function.Predicate<net.minecraft.class_2168> req) {
        return net.minecraft.class_2170.method_9247("trait").requires(req)
                .then(net.minecraft.class_2170.method_9247("grant")
                        .then(net.minecraft.class_2170.method_9244("targets", net.minecraft.class_2186.method_9308())
                                .then(net.minecraft.class_2170.method_9244("trait", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests(TRAITS).executes(c -> set(c, true)))))
                .then(net.minecraft.class_2170.method_9247("revoke")
                        .then(net.minecraft.class_2170.method_9244("targets", net.minecraft.class_2186.method_9308())
                                .then(net.minecraft.class_2170.method_9244("trait", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests(TRAITS).executes(c -> set(c, false)))))
                .then(net.minecraft.class_2170.method_9247("list")
                        .then(net.minecraft.class_2170.method_9244("target", net.minecraft.class_2186.method_9305())
                                .executes(TraitModule::list)))
                .then(net.minecraft.class_2170.method_9247("ledger").executes(c -> ledger(c, false))
                        .then(net.minecraft.class_2170.method_9247("clear").executes(c -> ledger(c, true))));
    }

    /**
     * OK and any unlisted result fall to method_43473; FULL reports maxTraits floored at 0,
     * SIX_TAKEN the recorded holder's name.
     */
    static net.minecraft.class_2561 reason(Traits.Result r, Trait t, net.minecraft.server.MinecraftServer server) {
        return switch (r) {
            case HAVE -> net.minecraft.class_2561.method_43469("commands.quatero.trait.have",
                    net.minecraft.class_2561.method_43471(t.key()));
            case FULL -> net.minecraft.class_2561.method_43469("commands.quatero.trait.full", Math.max(0, Traits.cfg().maxTraits));
            // 六眼已被占用，报出占用者
            case SIX_TAKEN -> net.minecraft.class_2561.method_43469("commands.quatero.trait.six_taken",
                    TraitState.get(server).sixEyesName);
            case NOT_LIMITLESS -> net.minecraft.class_2561.method_43471("commands.quatero.trait.not_limitless");
            case NOT_BLOOD -> net.minecraft.class_2561.method_43471("commands.quatero.trait.not_blood");
            case OFF -> net.minecraft.class_2561.method_43471("commands.quatero.trait.off");
            default -> net.minecraft.class_2561.method_43473();
        };
    }

    /**
     * A refused grant sends that player's name plus reason as an error and moves on; revoke counts
     * only players for whom revoke returns true. With 3 targets and 2 successes it broadcasts once
     * and returns 2.
     */
    private static int set(CommandContext<net.minecraft.class_2168> c, boolean on) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "trait");
        Trait t = Trait.byId(id);
        if (t == null) throw UNKNOWN.create(id);
        var targets = net.minecraft.class_2186.method_9312(c, "targets");
        int n = 0;
        for (net.minecraft.class_3222 p : targets) {
            if (!on) {
                if (Traits.revoke(p, t)) n++;
                continue;
            }
            Traits.Result r = Traits.grant(p, t);
            if (r == Traits.Result.OK) n++;
            else c.getSource().method_9213(net.minecraft.class_2561.method_43470(
                    p.method_5477().getString() + "：").method_10852(reason(r, t, c.getSource().method_9211())));
        }
        // Copied into a final local for the message lambda; nothing is broadcast when nothing
        // changed.
        final int done = n;
        if (done > 0) c.getSource().method_9226(() -> net.minecraft.class_2561.method_43469(
                on ? "commands.quatero.trait.granted" : "commands.quatero.trait.revoked",
                net.minecraft.class_2561.method_43471(t.key()), done), true);
        return done;
    }

    private static int list(CommandContext<net.minecraft.class_2168> c) throws CommandSyntaxException {
        net.minecraft.class_3222 p = net.minecraft.class_2186.method_9315(c, "target");
        java.util.List<Trait> held = Traits.held(p);
        net.minecraft.class_5250 out = net.minecraft.class_2561.method_43469(
                "commands.quatero.trait.list", p.method_5477(), held.size(), Math.max(0, Traits.cfg().maxTraits));
        // Each held trait adds a line "- id：" followed by Traits.line; an empty list adds one
        // "none" line instead, and the count returned is the number held.
        for (Trait t : held) out.method_10852(net.minecraft.class_2561.method_43470("\n- " + t.id + "："))
                .method_10852(Traits.line(p, t));
        if (held.isEmpty()) out.method_10852(net.minecraft.class_2561.method_43470("\n- "))
                .method_10852(net.minecraft.class_2561.method_43471("commands.quatero.trait.none"));
        c.getSource().method_9226(() -> out, false);
        return held.size();
    }

    // 查看或清空六眼占用记录
    private static int ledger(CommandContext<net.minecraft.class_2168> c, boolean clear) {
        TraitState st = TraitState.get(c.getSource().method_9211());
        if (clear) {
            // Clearing writes both fields through setSixEyes and always returns 1.
            st.setSixEyes("", "");
            c.getSource().method_9226(() -> net.minecraft.class_2561.method_43471("commands.quatero.trait.ledger_cleared"), true);
            return 1;
        }
        // Shows the holder's name and sixEyes, or the free message; returns 1 only when the record
        // is occupied.
        c.getSource().method_9226(() -> st.sixEyesFree()
                ? net.minecraft.class_2561.method_43471("commands.quatero.trait.ledger_free")
                : net.minecraft.class_2561.method_43469("commands.quatero.trait.ledger", st.sixEyesName, st.sixEyes), false);
        return st.sixEyesFree() ? 0 : 1;
    }
}
