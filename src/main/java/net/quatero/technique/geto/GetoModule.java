/*
 * Wires the cursed spirit manipulation technique into the server. The static fields build a
 * persistent per-entity Stock attachment, the sound events, the Geto entity type and its spawn egg
 * when the class loads, and init() loads the config and hooks everything else. Server events feed
 * into SpiritTechnique, Uzumaki and Extraction: damage checks, owner death, disconnect cleanup, a
 * full reset on server stop, and an Extraction tick at the end of every server tick. A
 * permission-level-2 /jjk spirits command edits a target's Stock directly through give and clear,
 * then resyncs players.
 */
package net.quatero.technique.geto;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/**
 * 夏油傑。呪霊操術（cursed_spirit_manipulation）。
 * <p>
 * 呪霊玉はインベントリアイテムではなく使い手側の {@link Stock} に格納する。
 */
public final class GetoModule implements TechniqueModule {

    /**
     * Starts as a default GetoConfig, so reads before init() get defaults; init() swaps in the
     * loaded file. GetoNpcBrain.tuning reads getoNpcAggro from whichever instance is current at
     * call time.
     */
    public static GetoConfig CONFIG = new GetoConfig();

    /** 夏油傑の内在（呪霊玉の手持ち在庫）。死亡時もコピーする。 */
    public static final AttachmentType<Stock> SPIRITS = AttachmentRegistry.<Stock>builder()
            .persistent(Stock.CODEC)
            .copyOnDeath()
            .initializer(Stock::new)
            .buildAndRegister(Quatero.id("spirits"));

    /**
     * Each sound is built once, when the class loads, from the csm_ id passed to Quatero.sound.
     */
    public static final class_3414 S_GRIP = Quatero.sound("csm_grip");
    public static final class_3414 S_ORB = Quatero.sound("csm_orb");
    public static final class_3414 S_SWALLOW = Quatero.sound("csm_swallow");
    public static final class_3414 S_SUMMON = Quatero.sound("csm_summon");
    public static final class_3414 S_RISE = Quatero.sound("csm_rise");
    public static final class_3414 S_RECALL = Quatero.sound("csm_recall");
    public static final class_3414 S_LOST = Quatero.sound("csm_lost");
    public static final class_3414 S_PARADE = Quatero.sound("csm_parade");
    public static final class_3414 S_REFUSE = Quatero.sound("csm_refuse");
    /** 渦潮用（チャージ/給餌/発射/着弾/霧散）。 */
    public static final class_3414 S_UZU_CHARGE = Quatero.sound("csm_uzu_charge");
    public static final class_3414 S_UZU_FEED = Quatero.sound("csm_uzu_feed");
    public static final class_3414 S_UZU_FIRE = Quatero.sound("csm_uzu_fire");
    public static final class_3414 S_UZU_HIT = Quatero.sound("csm_uzu_hit");
    public static final class_3414 S_UZU_FIZZLE = Quatero.sound("csm_uzu_fizzle");
    /** 在庫 UI 用の 3 本（開く/ロック切替/放す）。 */
    public static final class_3414 S_UI_OPEN = Quatero.sound("csm_ui_open");
    public static final class_3414 S_UI_LOCK = Quatero.sound("csm_ui_lock");
    public static final class_3414 S_RELEASE = Quatero.sound("csm_release");
    /** 準備完了の効果音。 */
    public static final class_3414 S_READY = Quatero.sound("csm_ready");

    /**
     * Built at class load before GETO_SPAWN_EGG, which takes this entity type as an argument, so
     * the two declarations must stay in this order; the hitbox is 0.6 wide and 1.8 tall and is
     * tracked within 10 chunks.
     */
    public static final class_1299<GetoEntity> GETO = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("geto"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, GetoEntity::new)
                    .dimensions(class_4048.method_18384(0.6f, 1.8f))
                    .trackRangeChunks(10)
                    .build());

    /** 夏油 NPC のスポーンエッグ。 */
    public static final class_1792 GETO_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("geto_spawn_egg"),
            new class_1826(GETO, 0x17141C, 0x7E7558, new class_1792.class_1793()));

    @Override
    public void init() {
        // Replaces the default CONFIG before any handler registered below can run and read it.
        CONFIG = net.quatero.QuateroConfig.load("cursed_spirit_manipulation", GetoConfig.class);
        // Living entity types need default attributes registered, or spawning GETO fails;
        // createAttributes supplies them.
        FabricDefaultAttributeRegistry.register(GETO, GetoEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> e.method_45421(GETO_SPAWN_EGG));

        // Registers the technique singleton; the death hook below compares Techniques.of against
        // this same INSTANCE.
        Techniques.register(SpiritTechnique.INSTANCE);
        StockActions.init();
        // Hands SpiritTechnique.callFree and absorbHint to Spirits as callbacks for Spirits to
        // invoke later.
        Spirits.helper(SpiritTechnique::callFree);
        Spirits.absorbHint(SpiritTechnique::absorbHint);
        // Fabric calls this before a living entity takes damage, and a false return cancels that
        // damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(SpiritTechnique::allowDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            // Owner-death handling runs only for entities whose current technique is this one.
            if (Techniques.of(e) == SpiritTechnique.INSTANCE) SpiritTechnique.onOwnerDeath(e);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            // peek yields null for a player with no technique state, and then nothing is done;
            // otherwise the grip is cancelled, Uzumaki is interrupted and recallAll runs, in that
            // order, each passed false.
            SpiritTechnique.State s = SpiritTechnique.peek(h.field_14140);
            if (s != null) {
                SpiritTechnique.cancelGrip(h.field_14140, s);
                Uzumaki.interrupt(h.field_14140, s, false);
                SpiritTechnique.recallAll(h.field_14140, s, false);
            }
        });
        // Clears the static state of SpiritTechnique and Extraction so nothing carries into a
        // later server started in the same JVM.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { SpiritTechnique.clearAll(); Extraction.clear(); });
        ServerTickEvents.END_SERVER_TICK.register(Extraction::tick);

        // /jjk spirits give <targets> <kind> [n] / clear <targets>（OP2）
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
                class_2170.method_9247("jjk").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("spirits")
                                .then(class_2170.method_9247("give")
                                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                                .then(class_2170.method_9244("kind", class_2232.method_9441())
                                                        .suggests((c, b) -> class_2172.method_9257(
                                                                Spirits.all().stream().map(Spirits.Kind::id), b))
                                                        .executes(c -> give(c.getSource(),
                                                                class_2186.method_9317(c, "targets"),
                                                                class_2232.method_9443(c, "kind"), 1))
                                                        .then(class_2170.method_9244("n",
                                                                com.mojang.brigadier.arguments.IntegerArgumentType
                                                                        .integer(1, 64))
                                                                .executes(c -> give(c.getSource(),
                                                                        class_2186.method_9317(c, "targets"),
                                                                        class_2232.method_9443(c, "kind"),
                                                                        com.mojang.brigadier.arguments
                                                                                .IntegerArgumentType.getInteger(c,
                                                                                        "n")))))))
                                .then(class_2170.method_9247("clear")
                                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                                .executes(c -> clear(c.getSource(),
                                                        class_2186.method_9317(c, "targets")))))
                        )));
    }

    /**
     * Looks up kind once, then for each living target calls Stock.add n times with 1f, fixes the
     * selection and resyncs server players that have a technique; other entities are skipped and
     * not counted. The returned count becomes the command result, and it is 0 for an unknown kind.
     * Example: two players and a dropped item with n 3 give six add calls and return 2.
     */
    private static int give(class_2168 src, java.util.Collection<? extends class_1297> targets,
                            class_2960 kind, int n) {
        Spirits.Kind spirit = Spirits.byId(kind);
        if (spirit == null) {
            // An unknown id reports an error and changes no stock.
            src.method_9213(class_2561.method_43470("不明な呪霊: " + kind));
            return 0;
        }
        int added = 0;
        for (class_1297 target : targets) {
            if (target instanceof class_1309 living) {
                Stock st = SpiritTechnique.stock(living);
                for (int i = 0; i < n; i++) st.add(spirit, 1f);
                // fixSelection runs once after all n adds, not once per orb.
                st.fixSelection();
                if (living instanceof class_3222 sp && Techniques.of(sp) != null) Techniques.sync(sp);
                added++;
            }
        }
        // The lambda below needs an effectively final copy of the counter.
        int finalAdded = added;
        src.method_9226(() -> class_2561.method_43470("手持ちに足しました（" + kind + " ×" + n + "、" + finalAdded + "人）"), true);
        return added;
    }

    /** /jjk spirits clear — 手持ち在庫を空に戻す。 */
    private static int clear(class_2168 src, java.util.Collection<? extends class_1297> targets) {
        int cleared = 0;
        for (class_1297 target : targets) {
            if (target instanceof class_1309 living) {
                // peek gives null when the target has no live state; the recall is then skipped,
                // but the stock is still emptied.
                SpiritTechnique.State s = SpiritTechnique.peek(living);
                if (s != null) SpiritTechnique.recallAll(living, s, false);
                // Orbs are cleared only after recallAll, and selected is reset because no orb is
                // left for it to point at.
                SpiritTechnique.stock(living).orbs.clear();
                SpiritTechnique.stock(living).selected = null;
                if (living instanceof class_3222 sp && Techniques.of(sp) != null) Techniques.sync(sp);
                cleared++;
            }
        }
        int finalCleared = cleared;
        src.method_9226(() -> class_2561.method_43470("手持ちを空にしました（" + finalCleared + "人）"), true);
        return cleared;
    }
}
