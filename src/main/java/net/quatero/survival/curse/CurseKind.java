/*
 * Lists every curse spirit kind with its key, grade, scoring values, absorbability, spawn-egg
 * colours and count, and a boss flag. Each entity type sits behind a supplier and is resolved only
 * when type() is called. of() finds the kind of a live curse by comparing entity types, and
 * registerAll() passes each kind to Spirits.register. Absorbability sent to registration can be
 * cleared for later entries through the "absorb" CurseBreak hook.
 */
package net.quatero.survival.curse;

import java.util.function.Supplier;

import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.boss.Bosses;
import net.quatero.technique.mahito.MahitoModule;
import net.minecraft.class_1299;
import net.minecraft.class_2960;

/** 呪霊の種別表。 */
public enum CurseKind {
    // key / type / 階級 / points / perOrb / weakAt / absorbable / エッグ色(基底・斑点) / eggCount
    FLY_HEAD    ("fly_head",     () -> Curses.FLY_HEAD,     Spirits.Grade.FLY,     1,  4,  1.0f, true,  0x4a4650, 0x9aa0aa, 4),
    CRAWLING_EYE("crawling_eye", () -> Curses.CRAWLING_EYE, Spirits.Grade.G4,      2,  1, -1f, true,  0x6e6258, 0xb0242a, 1),
    /**
     * A trailing true selects the eleven-argument constructor and marks the entry as a boss. Every
     * other entry defaults to false.
     */
    EYE_LORD    ("eye_lord",     () -> Curses.EYE_LORD,     Spirits.Grade.G4,      2,  1, -1f, true,  0x3a2e2c, 0xd9b64a, 1, true),
    TEETH_PACK  ("teeth_pack",   () -> Curses.TEETH_PACK,   Spirits.Grade.G4,      1,  1, -1f, true,  0x141018, 0xe6dcc8, 3),
    BIG_MOUTH   ("big_mouth",    () -> Curses.BIG_MOUTH,    Spirits.Grade.G3,      4,  1, -1f, true,  0x7a6e62, 0xb0242a, 1),
    POSSESSED_DOLL("possessed_doll", () -> Curses.POSSESSED_DOLL, Spirits.Grade.G4, 2,  1, -1f, true,  0xe8e2d6, 0x1a1418, 1),
    SPIDER_LEGS ("spider_legs",  () -> Curses.SPIDER_LEGS,  Spirits.Grade.G3,      4,  1, -1f, true,  0x5c5048, 0xd8c8b0, 1),
    PERCH_TICK  ("perch_tick",   () -> Curses.PERCH_TICK,   Spirits.Grade.G2,     11,  1, -1f, true,  0x5e4a3a, 0xc9b48a, 1),
    INSECTOID   ("insectoid",    () -> Curses.INSECTOID,    Spirits.Grade.G2,     11,  1, -1f, true,  0x3e4a2e, 0x9a5a2a, 1),
    KUCHISAKE   ("kuchisake",    () -> Curses.KUCHISAKE,    Spirits.Grade.SEMI1,  18,  1, 0.20f, true, 0x8e1e24, 0x141414, 1, true),
    LAND_GOD    ("land_god",     () -> Curses.LAND_GOD,     Spirits.Grade.G1,     30,  1, 0.15f, true, 0x4e5a3a, 0xd4b060, 1, true),
    CURSED_WOMB ("cursed_womb",  () -> Curses.CURSED_WOMB,  Spirits.Grade.SPECIAL,50,  1, -1f, false, 0x1e1418, 0xa0262e, 1),
    FINGER_BEARER("finger_bearer", () -> Curses.FINGER_BEARER, Spirits.Grade.SPECIAL, 50, 1, -1f, true, 0xe8e4dc, 0x1a1a1e, 1, true),
    JOGO("jogo", () -> Bosses.JOGO, Spirits.Grade.SPECIAL, 50, 1, -1f, true, 0x5a5550, 0xe06a20, 1, true),
    DAGON("dagon", () -> Bosses.DAGON, Spirits.Grade.SPECIAL, 50, 1, -1f, true, 0x8a3a2e, 0x2e5a8a, 1, true),
    MAHITO("mahito", () -> MahitoModule.MAHITO, Spirits.Grade.SPECIAL, 50, 1, -1f, true, 0x7a8ea0, 0x2e2a30, 1, true),
    /**
     * FISH_SCHOOL's position sets the cut-off that registerAll uses, so this entry and everything
     * after it are affected by the "absorb" hook. Reordering entries changes which kinds that hook
     * disables.
     */
    FISH_SCHOOL ("fish_school",  () -> Curses2.FISH_SCHOOL, Spirits.Grade.G4,      1,  6, -1f, true,  0x1b1c22, 0xf3f3ee, 6),
    FACE_GRUB   ("face_grub",    () -> Curses2.FACE_GRUB,  Spirits.Grade.G4,       2,  1, -1f, true,  0xe8d9b5, 0x17120d, 1),
    HOSTAGE_TAKER("hostage_taker", () -> Curses2.HOSTAGE_TAKER, Spirits.Grade.G3,  4,  1, -1f, true,  0xc98c7e, 0xe6e2a8, 1),
    SKY_RAY     ("sky_ray",      () -> Curses2.SKY_RAY,     Spirits.Grade.G3,      4,  1, -1f, true,  0xee9a94, 0xffffff, 1),
    KISS_TOWER  ("kiss_tower",   () -> Curses2.KISS_TOWER,  Spirits.Grade.SEMI2,   7,  1, -1f, true,  0xe88aaa, 0x8e5bb0, 1),
    DARUMA      ("daruma",       () -> Curses2.DARUMA,      Spirits.Grade.G2,     11,  1, -1f, true,  0x3d7fd0, 0xe5c74a, 1),
    BRIDGE_MOLE ("bridge_mole",  () -> Curses2.BRIDGE_MOLE, Spirits.Grade.G2,     11,  1, -1f, true,  0xb87438, 0x2a1a10, 1),
    LIGHT_MONK  ("light_monk",   () -> Curses2.LIGHT_MONK,  Spirits.Grade.SEMI1,  18,  1, -1f, true,  0x8ec8c6, 0xd62f2a, 1),
    LURE_ANGLER ("lure_angler",  () -> Curses2.LURE_ANGLER, Spirits.Grade.G1,     30,  1, -1f, true,  0x2d3f5e, 0xf2f4f7, 1),
    SHELL_BRUTE ("shell_brute",  () -> Curses2.SHELL_BRUTE, Spirits.Grade.G1,     30,  1, -1f, true,  0x9b4a34, 0x4f7c5c, 1),
    INK_SQUID   ("ink_squid",    () -> Curses2.INK_SQUID,   Spirits.Grade.G2,     11,  1, -1f, true,  0x9c8fb0, 0x120a1c, 1),
    RAINBOW_DRAGON("rainbow_dragon", () -> Curses2.RAINBOW_DRAGON, Spirits.Grade.G1, 30, 1, -1f, true, 0xedeaf2, 0xb78cf0, 1);

    public final String key;
    private final Supplier<class_1299<? extends CurseEntity>> type;
    public final Spirits.Grade grade;
    public final int points;
    public final int perOrb;
    public final int eggCount;
    public final float weakAt;
    public final boolean absorbable;
    /** エッグ色: 基底 / 斑点 */
    public final int eggBase, eggSpot;
    /** 原作由来の呪霊か。 */
    public final boolean canon;
    public final boolean boss;

    CurseKind(String key, Supplier<class_1299<? extends CurseEntity>> type, Spirits.Grade grade,
              int points, int perOrb, float weakAt, boolean absorbable, int eggBase, int eggSpot, int eggCount) {
        this(key, type, grade, points, perOrb, weakAt, absorbable, eggBase, eggSpot, eggCount, false);
    }

    CurseKind(String key, Supplier<class_1299<? extends CurseEntity>> type, Spirits.Grade grade,
              int points, int perOrb, float weakAt, boolean absorbable, int eggBase, int eggSpot, int eggCount, boolean boss) {
        this.boss = boss;
        this.canon = !"ink_squid".equals(key);
        this.key = key;
        this.type = type;
        this.grade = grade;
        this.points = points;
        this.perOrb = perOrb;
        this.weakAt = weakAt;
        this.absorbable = absorbable;
        this.eggBase = eggBase;
        this.eggSpot = eggSpot;
        this.eggCount = eggCount;
    }

    public class_2960 id() { return Quatero.id(key); }
    /**
     * The supplier is called again on every call.
     */
    public class_1299<? extends CurseEntity> type() { return type.get(); }

    /**
     * Scans in declaration order, compares types by reference and returns the first match. A curse
     * whose type is not in the table throws IllegalStateException.
     */
    public static CurseKind of(CurseEntity c) {
        for (CurseKind k : values()) if (k.type() == c.method_5864()) return k;
        throw new IllegalStateException("型の表に無い呪霊: " + c.method_5864());
    }

    static void registerAll() {
        // The flag registered is the kind's own absorbable value, cleared further only when the
        // hook is on and the ordinal is at or past FISH_SCHOOL. With the hook on, MAHITO stays
        // absorbable and FISH_SCHOOL does not. CURSED_WOMB is false either way.
        for (CurseKind k : values()) {
            // "absorb" 指定時は FISH_SCHOOL 以降の種を吸収不可にする
            Spirits.register(new Spirits.Kind(k.id(), k.type(), k.grade, k.points, k.perOrb, k.weakAt,
                    k.absorbable && (!CurseBreak.on("absorb") || k.ordinal() < FISH_SCHOOL.ordinal())));
        }
    }
}
