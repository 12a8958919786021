/*
 * Keeps a registry of core kinds keyed by core id and by boss entity type, and the first register
 * call installs the server event hooks. Damage to a registered boss records the UUIDs that get
 * credit. When the boss dies, each credited player who is online and has not yet taken that kind
 * gets a core through give, which also records the kind in the persistent TAKEN list. Using a core
 * goes through absorb. A player with no technique awakens at once. A player with another technique
 * gets a PENDING entry and a CONFIRM packet, and the client's ANSWER packet reaches answer. That
 * method checks the prompt, consumes one matching core and calls awaken. The shared maps are
 * cleared when the server stops.
 */
package net.quatero.jujutsu;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.domain.DomainManager;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6025;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class Cores {
    private Cores() {}

    /** A technique core, dropped by its boss entity type. */
    public record Kind(
        class_2960 id,
        class_2960 entityType,
        class_2960 technique,
        class_1792 item,
        int color,
        String nameKey
    ) {}

    /**
     * Insertion order is kept, so kinds() and the scan in byItem follow registration order.
     * Registering an id a second time replaces the earlier kind.
     */
    private static final Map<class_2960, Kind> BY_ID = new LinkedHashMap<>();
    /**
     * Each entity type maps to a single kind, so a later register for the same type wins death
     * lookups.
     */
    private static final Map<class_2960, Kind> BY_ENTITY = new HashMap<>();

    /** Cores a player has been given; kept across death. */
    public static final AttachmentType<List<String>> TAKEN = AttachmentRegistry.<List<String>>builder()
        .persistent(Codec.STRING.listOf())
        .copyOnDeath()
        .initializer(ArrayList::new)
        .buildAndRegister(Quatero.id("cores"));

    /**
     * CONFIRM is sent to one player, FX is sent to players around the awakening player, and ANSWER
     * is the packet received from clients.
     */
    public static final class_2960 CONFIRM = Quatero.id("core_confirm");
    public static final class_2960 FX = Quatero.id("core_fx");
    public static final class_2960 ANSWER = Quatero.id("core_answer");

    public static final class_3414 S_ABSORB = Quatero.sound("core_absorb");
    public static final class_3414 S_AWAKEN = Quatero.sound("core_awaken");

    /** Optional awakening hook; when null or unhandled the technique is set directly. */
    @Nullable public static Awaken AWAKEN;
    /** Decides awakening. True if handled. */
    public interface Awaken {
        boolean awaken(class_3222 player, class_2960 technique);
    }

    /** Pending "replace your technique?" prompts: player → {core id, asked tick}. */
    private static final Map<UUID, Object[]> PENDING = new HashMap<>();
    /** Who has hurt whom — for boss credit (a death credits everyone who hurt it). */
    private static final Map<UUID, Set<UUID>> HURT_BY = new HashMap<>();

    // ---- stats ----
    public static int dropped;
    /**
     * absorbed counts every awaken call, replacements included, while replaced counts only
     * confirmed replacements. absorbed is therefore at least replaced.
     */
    public static int absorbed;
    public static int replaced;

    /**
     * This stores the kind in both maps before init. Because init is guarded, only the first
     * registration installs the event hooks.
     */
    public static Kind register(Kind k) {
        BY_ID.put(k.id, k);
        BY_ENTITY.put(k.entityType, k);
        init();
        return k;
    }

    @Nullable public static Kind byId(@Nullable class_2960 id) {
        return id == null ? null : BY_ID.get(id);
    }

    @Nullable public static Kind byItem(class_1792 item) {
        // This is a linear scan by identity on the item instance, returning the first match in
        // registration order.
        for (Kind k : BY_ID.values()) if (k.item == item) return k;
        return null;
    }

    public static Collection<Kind> kinds() { return BY_ID.values(); }

    public static boolean taken(class_3222 p, Kind k) {
        // It compares the id's string form with the stored strings. A missing attachment counts as
        // not taken.
        List<String> t = p.getAttached(TAKEN);
        return t != null && t.contains(k.id.toString());
    }

    private static void markTaken(class_3222 p, Kind k) {
        // It builds a new list from the attachment, adds the id only if absent, and stores it back
        // with setAttached. The list read from the attachment is never modified in place, and the
        // same id is never stored twice.
        List<String> t = new ArrayList<>(p.getAttachedOrCreate(TAKEN));
        if (!t.contains(k.id.toString())) t.add(k.id.toString());
        p.setAttached(TAKEN, t);
    }

    private static void init() {
        // This flag makes repeated register calls install the listeners only once.
        if (inited) return;
        inited = true;
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> {
            // Only damage above zero to an entity type registered as a boss records credit. The
            // hook always returns true, so it never cancels damage.
            if (amount > 0 && BY_ENTITY.containsKey(class_7923.field_41177.method_10221(e.method_5864()))) {
                UUID by = credit(src.method_5529());
                // A damage source with no creditable attacker adds nothing. Each boss UUID holds a
                // set, so repeated hits by one player count once.
                if (by != null) HURT_BY.computeIfAbsent(e.method_5667(), x -> new HashSet<>()).add(by);
            }
            return true;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register(Cores::onDeath);
        ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            // The credit entry is dropped only for the single removal reason checked here;
            // entities unloaded for any other reason keep their entry.
            if (e.method_35049() == class_1297.class_5529.field_26999)
                HURT_BY.remove(e.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED
            .register(s -> { HURT_BY.clear(); PENDING.clear(); });

        ServerPlayNetworking.registerGlobalReceiver(ANSWER, (srv, p, h, buf, sender) -> {
            // The id string is capped at 64 characters. byId accepts null, and answer rejects an
            // unknown core.
            class_2960 core = class_2960.method_12829(buf.method_10800(64));
            boolean yes = buf.readBoolean();
            // The packet handler hands its work to the server thread, so PENDING and inventories
            // are only touched there.
            srv.execute(() -> answer(p, core, yes));
        });
    }

    /**
     * A server player is credited directly. An entity of type class_6025 credits the UUID from
     * method_6139 when that is non-null, and anything else gives null.
     */
    @Nullable static UUID credit(@Nullable class_1297 a) {
        if (a instanceof class_3222 sp) return sp.method_5667();
        if (a instanceof class_6025 o && o.method_6139() != null)
            return o.method_6139();
        return null;
    }

    /** Test/diagnostic hook: credit a player as having hurt a boss. */
    public static void recordHurt(class_1309 boss, class_3222 p) {
        HURT_BY.computeIfAbsent(boss.method_5667(), x -> new HashSet<>()).add(p.method_5667());
    }

    private static void onDeath(class_1309 e, class_1282 src) {
        Kind k = BY_ENTITY.get(class_7923.field_41177.method_10221(e.method_5864()));
        // The entry is removed before the kind and world checks, so every death clears its credit
        // set.
        Set<UUID> hurt = HURT_BY.remove(e.method_5667());
        if (k == null || !(e.method_37908() instanceof class_3218 level)) return;
        // The credited set combines everyone recorded with the killer. For example, if A and B
        // hurt the boss and B lands the killing blow, the set is {A, B} with no duplicate.
        Set<UUID> credited = hurt == null ? new HashSet<>() : new HashSet<>(hurt);
        UUID killer = credit(src.method_5529());
        if (killer != null) credited.add(killer);
        for (UUID u : credited) {
            // Only players online on this server are found, and anyone who already took this kind
            // is skipped.
            class_3222 p = level.method_8503().method_3760().method_14602(u);
            if (p != null && !taken(p, k)) give(p, k, e.method_19538(), level);
        }
    }

    public static void give(class_3222 p, Kind k, class_243 at, class_3218 w) {
        // The kind is marked as taken before delivery, so a player who appears in several sources
        // still gets a single core.
        markTaken(p, k);
        dropped++;
        class_1799 stack = new class_1799(k.item);
        // Drop at the kill site only when the player is close by in the same, non-domain world;
        // otherwise the core goes straight into the inventory.
        boolean safe = w.method_27983() != DomainManager.WORLD && p.method_37908() == w
                && !(p.method_19538().method_1025(at) > 4096);
        if (!safe) {
            // If the inventory insert fails, the stack is dropped near the player instead.
            if (!p.method_31548().method_7394(stack)) p.method_7328(stack, false);
        } else {
            // Owner-bound item at the kill site.
            class_1542 item = new class_1542(w, at.field_1352, at.field_1351 + 0.5, at.field_1350, stack, 0, 0.25, 0);
            item.method_48349(p.method_5667());
            item.method_35190();
            item.method_6982(20);
            w.method_8649(item);
        }
        p.method_7353(class_2561.method_43469("message.quatero.core.dropped",
            class_2561.method_43471(k.nameKey)), false);
        w.method_43128(null, at.field_1352, at.field_1351, at.field_1350, S_ABSORB, class_3419.field_15248, 1.0F, 1.4F);
    }

    /** Using a core. One technique per sorcerer. */
    public static void absorb(class_3222 p, Kind k, class_1799 stack) {
        Technique home = Techniques.home(p);
        // Using a core of the player's current technique only shows a message, and nothing is
        // consumed.
        if (home != null && home.id().equals(k.technique)) {
            p.method_7353(class_2561.method_43469("message.quatero.core.same",
                class_2561.method_43471("technique." + k.technique.method_12836() + "." + k.technique.method_12832())), true);
            return;
        }
        // Only cores whose technique is registered can awaken it.
        if (Techniques.get(k.technique) == null) {
            p.method_7353(class_2561.method_43471("message.quatero.core.missing"), true);
            return;
        }
        if (home == null) {
            // With no current technique, one item is consumed and the awakening happens at once,
            // without a prompt.
            stack.method_7934(1);
            awaken(p, k, false);
            return;
        }
        // This stores the core id and the current server tick, or 0 without a server, and replaces
        // any earlier prompt for the player. The stack is not consumed here; answer searches for
        // it again.
        PENDING.put(p.method_5667(), new Object[]{ k.id, p.method_5682() == null ? 0
            : p.method_5682().method_3780() });
        class_2960 to = home.id();
        // The prompt carries the core id and the current technique id as strings.
        Net.send(p, CONFIRM, b -> { b.method_10814(k.id.toString()); b.method_10814(to.toString()); });
    }

    static void answer(class_3222 p, @Nullable class_2960 core, boolean yes) {
        Object[] pending = PENDING.remove(p.method_5667());
        Kind k = byId(core);
        // The prompt is removed before the checks, so each prompt can be answered once. An answer
        // naming a different core discards it.
        if (pending == null || k == null || !k.id.equals(pending[0])) return;
        // Prompts expire after 1200 ticks. A prompt asked at tick 5000 and answered at tick 6300
        // has waited 1300 ticks and is ignored.
        if (p.method_5682() != null && p.method_5682().method_3780() - (int) pending[1] > 1200) return;
        // A "no" answer just drops the prompt.
        if (!yes) return;
        // The core must still be in the inventory.
        class_1799 found = find(p, k);
        if (found == null) return;
        found.method_7934(1);
        replaced++;
        awaken(p, k, true);
    }

    /**
     * Both hands are checked first, then every inventory slot in index order. The returned stack
     * is the live one, so decrementing it changes the inventory.
     */
    @Nullable static class_1799 find(class_3222 p, Kind k) {
        for (class_1268 h : class_1268.values())
            if (p.method_5998(h).method_31574(k.item)) return p.method_5998(h);
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            if (p.method_31548().method_5438(i).method_31574(k.item)) return p.method_31548().method_5438(i);
        return null;
    }

    public static void awaken(class_3222 p, Kind k, boolean replacing) {
        absorbed++;
        // The AWAKEN hook goes first; if it doesn't handle it, the technique is set directly.
        boolean awokeKnown = AWAKEN != null && AWAKEN.awaken(p, k.technique);
        if (!awokeKnown) Techniques.set(p, k.technique);
        final int color = k.color;
        // The effect packet sends the player's entity id, the core's color and the flag true to
        // players nearby.
        Net.around(p, FX, b -> { b.method_10804(p.method_5628()); b.writeInt(color); b.writeBoolean(true); });
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
            S_AWAKEN, class_3419.field_15248, 1.5F, 1.0F);
        p.method_7353(class_2561.method_43469(
            replacing ? "message.quatero.core.replaced" : "message.quatero.core.awakened",
            class_2561.method_43471("technique." + k.technique.method_12836() + "." + k.technique.method_12832())), false);
    }

    /**
     * This reports whether the player has a prompt that has not yet been answered. Expired prompts
     * still count until answer removes them.
     */
    public static boolean pending(class_3222 p) { return PENDING.containsKey(p.method_5667()); }

    public static void answerForTest(class_3222 p, class_2960 core, boolean yes) {
        answer(p, core, yes);
    }

    private static boolean inited;
}
