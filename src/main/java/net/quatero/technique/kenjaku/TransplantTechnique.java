/*
 * Implements the transplant technique. It takes input on the DOMAIN slot, runs an update each
 * tick, and hands hopping into vessels, the brain, the womb and BodyDomain over to Hop, Brain,
 * Womb and BodyDomain. State comes in two kinds: a KenjakuData attachment on each entity, and an
 * unsaved St object for each UUID in the static STATE map. state creates St entries on demand,
 * while peek only looks them up. A Z press records its tick; tick turns it into a long press after
 * hopHoldTicks, and a release before then starts Brain.band. The damage and death hooks registered
 * in init, and resetBody, cancel a hop or sign in progress and tear the per-entity state down.
 */
package net.quatero.technique.kenjaku;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.quatero.Quatero;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Look;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * The constructor is private, so INSTANCE is the one object that is registered with Techniques and
 * the one that the is method compares against.
 */
public final class TransplantTechnique implements Technique {
    public static final class_2960 ID = Quatero.id("transplant");
    public static final TransplantTechnique INSTANCE = new TransplantTechnique();

    private TransplantTechnique() {
    }

    /**
     * Reads KenjakuModule.CONFIG on every call instead of caching it, so a replaced config object
     * is used at once.
     */
    static TransplantConfig cfg() {
        return KenjakuModule.CONFIG;
    }

    /** エンティティごとの一時状態 (保存しない) */
    static final class St {
        /**
         * Tick when Z went down, or -1 when it is not held. zLong records that the long press has
         * already fired for this hold.
         */
        long zDown = -1;
        boolean zLong;
        /** 移り先の器の entity id、-1 で無し */
        int vessel = -1;
        /**
         * Tick when the current hop began; slotView measures progress from it against hopTicks.
         */
        long hopStart;
        /** この時刻まで busy */
        long riseUntil;
        /** 預脳の拘束の満了時刻 (tick) */
        long brainLock;
        /** 忘却の満了時刻 (tick) */
        long forgetUntil;
        float ceMark = -1f;
        int forgetRoom;

        /** 最後に送った名札の内容。変わったらタブリストを更新する */
        String nameSig = "";
        /** alt 入力の状態 */
        long altDown = -1;
        boolean altLong;
        boolean altOpened;
        @Nullable
        Technique altTech;
        @Nullable
        Technique altPass;
    }

    /**
     * Entries stay until the death hook, resetBody or clear removes them.
     */
    static final Map<UUID, St> STATE = new HashMap<>();

    /**
     * state creates an entry on first use, but peek never does. Read-only paths such as busy and
     * interrupt therefore add no entries for entities that never pressed anything.
     */
    static St state(class_1309 entity) {
        return STATE.computeIfAbsent(entity.method_5667(), id -> new St());
    }

    @Nullable
    static St peek(class_1309 entity) {
        return STATE.get(entity.method_5667());
    }

    /**
     * Returns the server's tick count, or 0 when the entity has no server, so time comparisons
     * there see tick 0.
     */
    static long now(class_1309 entity) {
        return entity.method_5682() == null ? 0L : entity.method_5682().method_3780();
    }

    /**
     * getAttachedOrCreate makes a fresh KenjakuData on first access, so this returns an existing
     * or new object on every call.
     */
    public static KenjakuData data(class_1309 entity) {
        return entity.getAttachedOrCreate(KenjakuModule.DATA);
    }

    /**
     * A null entity gives false; otherwise this is true only when Techniques.home reports this
     * technique.
     */
    public static boolean is(@Nullable class_1309 entity) {
        return entity != null && Techniques.home(entity) == INSTANCE;
    }

    /** 術式を登録し、被ダメージと死亡のフックを掛ける */
    static void init() {
        Techniques.register(INSTANCE);

        /* 強い一撃で移りと契印の結びを中断する */
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) -> {
            // Other entities pass through untouched. The hook returns true on every path, so it
            // only reacts to damage and never blocks it.
            if (!is(victim)) {
                return true;
            }
            St st = peek(victim);
            // A hit of at least hopInterruptDamage (6 by default) during a hop cancels the hop; a
            // 5.9 hit does not.
            if (st != null && st.vessel >= 0 && amount >= cfg().hopInterruptDamage) {
                Hop.cancel(victim, st, "hit");
            }
            // A hit of at least wombSignInterruptDamage while signing breaks the sign and sends
            // the sign_broken message.
            if (Womb.signing(victim) && amount >= cfg().wombSignInterruptDamage) {
                Womb.cancelSign(victim);
                tell(victim, "sign_broken");
            }
            // Womb sees every hit on this entity, including hits that cancelled something above.
            Womb.onOwnerHurt(victim, source, amount);
            return true;
        });
        // While a hop is in progress, incoming damage is multiplied by hopDamageTakenMul, so with
        // 1.5 a 6-damage hit becomes 9. Entities without St state keep the raw amount.
        Techniques.incomingDamageProvider((victim, source, amount) -> {
            St st = peek(victim);
            return st != null && st.vessel >= 0 ? amount * cfg().hopDamageTakenMul : amount;
        });

        /* 死亡: 移りと胎宮を畳み、状態を捨てる */
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!is(entity)) {
                return;
            }
            // Teardown order: the hop is cancelled while its St is still available, then the sign,
            // then the womb. Only after that is the STATE entry dropped.
            St st = peek(entity);
            if (st != null && st.vessel >= 0) {
                Hop.cancel(entity, st, "");
            }
            Womb.cancelSign(entity);
            Womb womb = Womb.of(entity);
            if (womb != null) {
                womb.end(entity.method_5682(), false);
            }
            // Removing the entry means a later state call starts from a fresh St.
            STATE.remove(entity.method_5667());
            Techniques.unlend(entity);
        });
    }

    /**
     * Drops every St entry at once.
     */
    static void clear() {
        STATE.clear();
    }

    @Override
    public class_2960 id() {
        return ID;
    }

    @Override
    public float cost(Slot slot) {
        // Only the DOMAIN slot costs CE: hopCost, which is 150 by default. Every other slot costs
        // 0.
        return slot == Slot.DOMAIN ? cfg().hopCost : 0f;
    }

    @Override
    public boolean hasAlt(Slot slot) {
        return slot == Slot.DOMAIN;
    }

    @Override
    public void onInput(class_1309 entity, Slot slot, boolean press, boolean alt) {
        // On any other slot, a press only sends the no_body message and a release does nothing.
        if (slot != Slot.DOMAIN) {
            if (press) {
                tell(entity, "no_body");
            }
            return;
        }
        St st = state(entity);
        long now = now(entity);
        if (press) {
            // An alt press goes straight to BodyDomain and leaves zDown untouched.
            if (alt) {
                BodyDomain.press(entity, st);
                return;
            }
            // Only the press tick is recorded here; tick later decides between a long and a short
            // press.
            st.zDown = now;
            st.zLong = false;
            return;
        }
        /* 離し: BodyDomain が握っていればそちらへ渡す */
        if (BodyDomain.held(st)) {
            BodyDomain.release(entity, st);
            return;
        }
        // Both flags are read and then cleared before branching, so every path below ends with Z
        // marked as released.
        boolean down = st.zDown >= 0;
        boolean long_ = st.zLong;
        st.zDown = -1;
        st.zLong = false;
        // Releasing Z during a hop cancels it, so the hop only continues while Z stays held.
        if (st.vessel >= 0) {
            /* 移っている途中なら取り消す */
            Hop.cancel(entity, st, "release");
            return;
        }
        // A short press is one released before tick set zLong, meaning under hopHoldTicks (6 by
        // default). A release with no recorded press does nothing.
        if (down && !long_) {
            Brain.band(entity, st, data(entity)); // 短押し: 預脳の起動
        }
    }

    /** Z 長押し: 胎宮が無く狙った器があれば移る。無ければ BodyDomain か胎宮へ */
    static void longPress(class_1309 entity, St st) {
        // A vessel is searched for only when no womb is active. With a womb active, target stays
        // null and the press falls through to the branches below.
        VesselEntity target = Womb.of(entity) == null ? Vessels.aimed(entity, cfg().hopRange) : null;
        if (target != null) {
            Hop.start(entity, st, target);
        } else if (KenjakuBreak.on("zbody")) {
            st.altTech = BodyDomain.active(entity);
            BodyDomain.open(entity, st);
        } else {
            Womb.press(entity);
        }
    }

    @Override
    public void tick(class_1309 entity, JujutsuData jjData) {
        KenjakuData data = data(entity);
        // hopWait is the hop cooldown, counting down by one each tick until it reaches 0.
        if (data.hopWait > 0) {
            data.hopWait--;
        }
        St st = state(entity);
        // Brain.tick runs before applyBody, which reads data.selected.
        Brain.tick(entity, st, data, jjData);
        applyBody(entity, data, jjData);
        Womb.tickSign(entity);

        long now = now(entity);
        // The long press fires once per hold. Pressed at tick 100 with hopHoldTicks 6, it fires on
        // the first tick at or after 106, and zLong then stops it from firing again.
        if (st.zDown >= 0 && !st.zLong && now - st.zDown >= cfg().hopHoldTicks) {
            st.zLong = true;
            longPress(entity, st);
        }
        BodyDomain.tick(entity, st);
        if (st.vessel >= 0) {
            Hop.tick(entity, st, data);
        }
    }

    /**
     * 体の状態を反映する: 預脳で選んだ術式か体の術式を貸し、体の CE 上限を当て、
     * プレイヤーなら見た目と名札を更新する
     */
    static void applyBody(class_1309 entity, KenjakuData data, @Nullable JujutsuData jjData) {
        // Without jujutsu data nothing is lent or capped, and the look and name are not touched
        // either.
        if (jjData == null) {
            return;
        }
        // A brain index in range (0 up to size minus 1) takes priority over the body's technique;
        // any other value falls back to the body's technique.
        boolean brainLent = data.selected >= 0 && data.selected < data.brain.size();
        class_2960 lendId = brainLent
                ? class_2960.method_12829(data.brain.get(data.selected).technique())
                : data.body == null ? null : class_2960.method_12829(data.body.technique());
        Techniques.LendMode lendMode = brainLent ? Techniques.LendMode.BRAIN : Techniques.LendMode.VESSEL;
        // A null or unregistered id, or the lend switch being on, removes any lent technique.
        // unlend is skipped when nothing is lent.
        if (lendId == null || Techniques.get(lendId) == null || KenjakuBreak.on("lend")) {
            if (jjData.lent != null) {
                Techniques.unlend(entity);
            }
        } else if (!lendId.equals(jjData.lent) || Techniques.lendMode(entity) != lendMode) {
            Techniques.lend(entity, lendId, lendMode);
        }
        // bodyMax is the body's CE max when that is positive, otherwise -1. CE is then clamped, so
        // with 1500 CE and a max of 1000 it drops to 1000.
        jjData.bodyMax = data.body != null && data.body.ceMax() > 0 && !KenjakuBreak.on("ce")
                ? data.body.ceMax() : -1f;
        if (jjData.ce > jjData.max()) {
            jjData.ce = jjData.max();
        }
        if (entity instanceof class_3222 player) {
            /* 名札の設定に従って見た目とタブリストの名前を更新する */
            int mode = player.method_51469().method_8450().method_8356(KenjakuModule.NAMETAG);
            // The signature joins mode and body name as "mode|name". It is empty when there is no
            // body, when the mode is 0, or when the nametag switch is on.
            String sig = data.body != null && mode != 0 && !KenjakuBreak.on("nametag")
                    ? mode + "|" + data.body.name() : "";
            // The look is set on every tick, but the tab-list update below is sent only when the
            // signature changes.
            Look.set(player, look(data, sig));
            St faceSt = state(entity);
            // When the signature differs from the last one sent, it is stored and a player info
            // update is broadcast through the player manager so that other clients refresh this
            // player's entry.
            if (!sig.equals(faceSt.nameSig)) {
                faceSt.nameSig = sig;
                if (player.method_5682() != null) {
                    player.method_5682().method_3760().method_14581(
                            new class_2703(class_2703.class_5893.field_29139, player));
                }
            }
        }
    }

    static Look.State look(KenjakuData data, String overlay) {
        // With no body or an empty skin, the skin string is empty. The third flag is true in both
        // cases, and overlay is passed through unchanged.
        if (data.body == null || data.body.skin().isEmpty()) {
            return new Look.State("", false, true, overlay);
        }
        return new Look.State(data.body.skin(), data.body.slim(), true, overlay);
    }

    /** 奪体中に頭上へ出す名。nametag=1 で器の名、2 で元の名と併記、それ以外は null */
    @Nullable
    static class_2561 shownName(class_1657 viewed, class_2561 original) {
        // Only server players get a replacement name; anything else gets null.
        if (!(viewed instanceof class_3222 player)) {
            return null;
        }
        if (is(player) && !KenjakuBreak.on("nametag")) {
            KenjakuData pd = player.getAttached(KenjakuModule.DATA);
            if (pd != null && pd.body != null) {
                int mode = player.method_51469().method_8450().method_8356(KenjakuModule.NAMETAG);
                class_2561 slot = VesselEntity.nameText(pd.body.name());
                // Mode 1 shows the vessel name alone. Mode 2 uses the both-names translation with
                // the original name first. Any other mode gives null.
                return switch (mode) {
                    case 1 -> slot;
                    case 2 -> class_2561.method_43469("name.quatero.kenjaku.both", original, slot);
                    default -> null;
                };
            }
        }
        return null;
    }

    /** 移り・胎宮・貸した術式・体のデータと見た目をすべて元に戻す */
    static void resetBody(class_1309 entity) {
        // The same teardown as the death hook, plus clearing the CE cap, removing the body
        // attachment and resetting the player's look.
        St st = peek(entity);
        if (st != null && st.vessel >= 0) {
            Hop.cancel(entity, st, "");
        }
        Womb.cancelSign(entity);
        Womb womb = Womb.of(entity);
        if (womb != null) {
            womb.end(entity.method_5682(), false);
        }
        STATE.remove(entity.method_5667());
        Techniques.unlend(entity);
        JujutsuData jjData = Techniques.data(entity);
        if (jjData != null) {
            // -1 is the value applyBody uses for no body CE cap.
            jjData.bodyMax = -1;
        }
        // After this, the next data call creates a fresh KenjakuData with no body.
        entity.removeAttached(KenjakuModule.DATA);
        if (entity instanceof class_3222 player) {
            Look.set(player, Look.State.NONE);
        }
    }

    @Override
    public void onAssigned(class_1309 entity) {
        // Creates the attachment right away. The start message goes only to players who have no
        // body yet.
        data(entity);
        if (entity instanceof class_3222 player && data(entity).body == null) {
            player.method_7353(class_2561
                    .method_43471("message.quatero.kenjaku.start")
                    .method_27692(class_124.field_1080), false);
        }
    }

    @Override
    public void onRemoved(class_1309 entity) {
        resetBody(entity);
    }

    @Override
    public void interrupt(class_1309 entity) {
        // Unlike dropHolds, this leaves the Z fields and BodyDomain alone.
        St st = peek(entity);
        if (st != null && st.vessel >= 0) {
            Hop.cancel(entity, st, "");
        }
        Womb.cancelSign(entity);
    }

    /** 胎宮の契印を結んでいる最中か */
    @Override
    public boolean signingDomain(class_1309 entity) {
        return Womb.signing(entity);
    }

    /** 押しっぱなしの入力を捨て、移りと契印の結びも取り消す */
    @Override
    public void dropHolds(class_1309 entity) {
        // Without St state nothing is held, and the sign is not cancelled on this path either.
        St st = peek(entity);
        if (st == null) {
            return;
        }
        st.zDown = -1; st.zLong = false;
        BodyDomain.drop(st);
        if (st.vessel >= 0) {
            Hop.cancel(entity, st, "");
        }
        Womb.cancelSign(entity);
    }

    /** 器へ移っている間、起き上がり中、契印の結びの途中は busy */
    @Override
    public boolean busy(class_1309 entity) {
        St st = peek(entity);
        // Busy while a hop is in progress, before riseUntil, or while signing. Signing is checked
        // even when there is no St state.
        return (st != null && (st.vessel >= 0 || now(entity) < st.riseUntil)) || Womb.signing(entity);
    }

    /** 移りのクールダウンと預脳の拘束を消す */
    @Override
    public void clearCooldowns(class_1309 entity) {
        // Resets the hop cooldown and the brain lock; a brainLock of 0 is already past at any tick
        // from 0 on.
        data(entity).hopWait = 0;
        St st = peek(entity);
        if (st != null) {
            st.brainLock = 0;
        }
    }

    /** DOMAIN 枠の表示: 移っている間は進み具合、クールダウン中は回復具合 */
    @Override
    public int slotView(class_1309 entity, Slot slot) {
        if (slot != Slot.DOMAIN) {
            return 0;
        }
        St st = peek(entity);
        if (st != null && st.vessel >= 0) {
            // Progress uses view kind 3. For example, 20 ticks into a 40-tick hop gives 255 × 0.5,
            // which is 127, and the value is capped at 255.
            return Technique.view(3, (int) (255.0 * Math.min(1, (double) (now(entity) - st.hopStart) / cfg().hopTicks)));
        }
        KenjakuData data = data(entity);
        if (data.hopWait > 0) {
            // Cooldown uses view kind 1 and fills as hopWait drops. With 600 of 1200 ticks left,
            // the result is 255 − 127, which is 128. Math.max keeps a hopCooldown of 0 from
            // dividing by zero.
            return Technique.view(1, 255 - (int) (255.0 * data.hopWait / Math.max(1, cfg().hopCooldown)));
        }
        return 0;
    }

    static void tell(class_1309 entity, String key, Object... args) {
        // Only server players receive the message, which is shown in the action bar because the
        // second argument is true, along with the sound. args fill the translation key.
        if (entity instanceof class_3222 player) {
            player.method_7353(class_2561
                    .method_43469("message.quatero.kenjaku." + key, args), true);
            player.method_17356(class_3417.field_15131, class_3419.field_15248, 0.5F, 0.6F);
        }
    }
}
