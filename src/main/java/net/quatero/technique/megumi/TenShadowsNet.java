package net.quatero.technique.megumi;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.Omens;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/** Network channels of Ten Shadows: the effect stream and the storage channel, plus the effect
 *  kinds and their subKinds. */
public final class TenShadowsNet {
    private TenShadowsNet() {}

    public static final class_2960 FX = Quatero.id("ten_shadows_fx");
    public static final class_2960 STORAGE = Quatero.id("ten_shadows_storage");

    // Effect kinds.
    public static final int FX_SUMMON = 1;
    /**
     * Effect kinds start at 1 and travel as wire values, so changing a number requires the same
     * change on the receiving side.
     */
    public static final int FX_RECALL = 2;
    public static final int FX_BREAK = 3;
    public static final int FX_TELE = 4;
    public static final int FX_HIT = 5;
    public static final int FX_DIVE = 6;
    public static final int FX_SCENT = 7;
    public static final int FX_GARDEN = 8;
    public static final int FX_RITUAL = 9;
    public static final int FX_WHEEL = 10;
    public static final int FX_RABBIT = 11;
    public static final int FX_WATER = 12;
    public static final int FX_TAME = 13;
    public static final int FX_SINK = 14;
    public static final int FX_DECOY = 15;

    // subKinds for FX_TELE.
    public static final int TELE_POUNCE = 0;
    /**
     * Sub-kinds go out through writeByte, so each one must fit in a single byte.
     */
    public static final int TELE_NUE = 1;
    public static final int TELE_TONGUE = 2;
    public static final int TELE_SERPENT = 3;
    public static final int TELE_ELEPHANT = 4;
    public static final int TELE_EMERGE = 5;
    public static final int TELE_PUNCH = 6;
    public static final int TELE_SWORD = 7;
    public static final int TELE_LEAP = 8;
    // subKinds for FX_HIT.
    public static final int HIT_BITE = 0;
    public static final int HIT_CLAW = 1;
    public static final int HIT_SHOCK = 2;
    public static final int HIT_TONGUE = 3;
    public static final int HIT_CRASH = 4;
    public static final int HIT_PUNCH = 5;
    public static final int HIT_SWORD = 6;
    public static final int HIT_LAND = 7;
    public static final int HIT_ADAPTED = 8;
    public static final int HIT_ERUPT = 9;
    public static final int HIT_DIVE = 10;
    // subKinds for FX_DIVE.
    public static final int DIVE_SINK = 0;
    public static final int DIVE_WAIT = 1;
    public static final int DIVE_OUT = 2;
    // subKinds for FX_GARDEN.
    public static final int GARDEN_SIGN = 0;
    public static final int GARDEN_OPEN = 1;
    public static final int GARDEN_END = 2;
    public static final int GARDEN_CANCEL = 3;
    // subKinds for FX_RITUAL.
    public static final int RITUAL_STANCE = 0;
    public static final int RITUAL_CHANT = 1;
    public static final int RITUAL_SUMMON = 2;
    public static final int RITUAL_CANCEL = 3;
    public static final int RITUAL_END = 4;
    public static final int RITUAL_FATAL_WARN = 5;
    // subKinds for FX_WHEEL.
    public static final int WHEEL_HIT = 0;
    public static final int WHEEL_WARN = 1;
    public static final int WHEEL_TURN = 2;
    // subKinds for FX_TAME.
    public static final int TAME_OFFER = 0;
    public static final int TAME_START = 1;
    public static final int TAME_SUCCESS = 2;
    public static final int TAME_VOID = 3;
    public static final int TAME_FAIL = 4;

    /**
     * These helpers only bind the FX channel. Routing and encoding are left to Net.
     */
    public static void fx(class_1297 e, int kind, Consumer<class_2540> extra) { Net.fx(FX, e, kind, extra); }
    public static void fxNear(class_3218 w, class_243 pos, double r, int kind, int id, Consumer<class_2540> extra) { Net.fxNear(FX, w, pos, r, kind, id, extra); }
    public static void fxTo(Collection<class_3222> to, int kind, int id, Consumer<class_2540> extra) { Net.fxTo(FX, to, kind, id, extra); }

    /** Whose omen an entity carries: a tamed shikigami's owner, the owner of a Mahoraga in mode 3,
     *  otherwise the entity itself. Wild shikigami and other Mahoraga have none. */
    @Nullable
    public static class_1297 omenOwner(@Nullable class_1297 caster) {
        // A wild shikigami has no omen owner, so its telegraphs reach only Nue watchers and its
        // omen sounds stay silent.
        if (caster instanceof ShikigamiEntity s) return s.wild() ? null : s.owner();
        // Only mode 3 passes its owner on. Any other Mahoraga yields null.
        if (caster instanceof MahoragaEntity m) return m.mode() == 3 ? m.ownerEntity() : null;
        // Any other entity, including null, is its own omen owner.
        return caster;
    }

    /** Sends a telegraph to the watchers allowed to see the caster's omen. Nue telegraphs go to
     *  every watcher, the others receive them without the yaw. */
    public static void tele(@Nullable class_1297 caster, Collection<class_3222> others,
                     int casterId, int subKind, class_243 at, float yaw, int ttl) {
        // The caster is first resolved to its omen owner, and the watchers are copied into a fresh
        // set for Omens.casterOnly. Membership in the returned set decides who gets the real yaw.
        Set<?> outer = Omens.casterOnly(omenOwner(caster), new HashSet<>(others));
        for (class_3222 p : others) {
            boolean raw = outer.contains(p);
            // Watchers outside that set get no telegraph at all unless it is a Nue one, and then
            // the yaw is written as 0.
            if (raw || subKind == TELE_NUE)
                fxTo(List.of(p), FX_TELE, casterId, b -> { b.writeByte(subKind); pos(b, at); b.writeFloat(raw ? yaw : 0f); b.method_10804(ttl); });
        }
    }

    /** Sends a strike effect from one point to another; the victim id is -1 when nothing was struck. */
    public static void hit(class_1297 attacker, int subKind, class_243 from,
                           class_243 to, @Nullable class_1297 onWho) {
        // The victim id is a varint, and -1 means nothing was struck, so readers must accept a
        // negative id. The byte order is subKind, from, to, victim.
        fx(attacker, FX_HIT, b -> { b.writeByte(subKind); pos(b, from); pos(b, to); b.method_10804(onWho == null ? -1 : onWho.method_5628()); });
    }

    /**
     * Writes x, y and z as three doubles (24 bytes). Every reader must take them in the same
     * order.
     */
    public static void pos(class_2540 b, class_243 p) { b.writeDouble(p.field_1352); b.writeDouble(p.field_1351); b.writeDouble(p.field_1350); }
}
