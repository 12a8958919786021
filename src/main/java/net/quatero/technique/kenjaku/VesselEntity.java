/*
 * A vessel body entity: it holds a skin, name, technique, refusal tag and lifetime in tracked
 * entries that are registered with defaults, filled once by setup and read through the small
 * getters. Each tick it falls and slows under its own simple motion, and on the server it counts
 * LIFE up until it reaches maxLife, then removes itself unless a hop started by hop() is still
 * open. hopEnd closes the hop. The fields kind, ceMax, traits, rct, ward, corpse and owner sit
 * only on the instance. They and most tracked entries are written to and read from NBT by the last
 * two methods.
 */
package net.quatero.technique.kenjaku;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.jujutsu.Corpses;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public class VesselEntity extends class_1297 implements Corpses.Twin {

    /**
     * SKIN, NAME, TECH and REFUSE share the string serializer field_13326, and the four int keys
     * share field_13327. Each key must get a default in method_5693 before it is read or set.
     */
    static final class_2940<String> SKIN = class_2945.method_12791(VesselEntity.class, class_2943.field_13326);
    static final class_2940<Boolean> SLIM = class_2945.method_12791(VesselEntity.class, class_2943.field_13323);
    static final class_2940<String> NAME = class_2945.method_12791(VesselEntity.class, class_2943.field_13326);
    static final class_2940<String> TECH = class_2945.method_12791(VesselEntity.class, class_2943.field_13326);
    static final class_2940<String> REFUSE = class_2945.method_12791(VesselEntity.class, class_2943.field_13326);
    static final class_2940<Integer> HOP_BY = class_2945.method_12791(VesselEntity.class, class_2943.field_13327);
    static final class_2940<Integer> HOP_AT = class_2945.method_12791(VesselEntity.class, class_2943.field_13327);
    static final class_2940<Integer> LIFE = class_2945.method_12791(VesselEntity.class, class_2943.field_13327);
    static final class_2940<Integer> SOURCE = class_2945.method_12791(VesselEntity.class, class_2943.field_13327);
    static final class_2940<Integer> MAX_LIFE = class_2945.method_12791(VesselEntity.class, class_2943.field_13327);

    /**
     * These values are not tracked entries, so they exist only on this instance and survive only
     * through the NBT methods below. Vessels.spawn fills them right after setup.
     */
    String kind = "npc";
    float ceMax = -1;
    List<String> traits = new ArrayList<>();
    boolean rct, ward;
    @Nullable UUID corpse, owner;
    /**
     * Vessels.spawn adds one for each vessel it spawns; nothing shown resets it.
     */
    public static int spawned;

    public VesselEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
        // The defaults double as sentinels: HOP_BY -1 means idle, SOURCE -1 means no source, and
        // MAX_LIFE 1200 matches the fallback used when loading NBT without MaxLife.
        field_6011.method_12784(SKIN, "");
        field_6011.method_12784(SLIM, false);
        field_6011.method_12784(NAME, "");
        field_6011.method_12784(TECH, "");
        field_6011.method_12784(REFUSE, "");
        field_6011.method_12784(HOP_BY, -1);
        field_6011.method_12784(HOP_AT, 0);
        field_6011.method_12784(LIFE, 0);
        field_6011.method_12784(SOURCE, -1);
        field_6011.method_12784(MAX_LIFE, 1200);
    }

    public String skin() {
        return field_6011.method_12789(SKIN);
    }

    public boolean slim() {
        return field_6011.method_12789(SLIM);
    }

    public String nameRaw() {
        return field_6011.method_12789(NAME);
    }

    /** {@code l:} literal, {@code k:} translation key, anything else is shown as is. */
    public class_2561 displayBodyName() {
        return nameText(nameRaw());
    }

    /**
     * The "k:" test comes first, so "k:entity.a.b" gives a translatable text with key
     * "entity.a.b", "l:Bob" gives literal "Bob", and "Bob" stays literal "Bob". raw must not be
     * null.
     */
    public static class_2561 nameText(String raw) {
        if (raw.startsWith("k:")) {
            return class_2561.method_43471(raw.substring(2));
        }
        if (raw.startsWith("l:")) {
            return class_2561.method_43470(raw.substring(2));
        }
        return class_2561.method_43470(raw);
    }

    @Nullable
    public class_2960 technique() {
        // The stored string is parsed again on each call, and the result is null whenever it does
        // not parse as an identifier.
        return class_2960.method_12829(field_6011.method_12789(TECH));
    }

    public String refuse() {
        return field_6011.method_12789(REFUSE);
    }

    /** Id of the entity hopping into this body, -1 while idle. */
    public int hopBy() {
        return field_6011.method_12789(HOP_BY);
    }

    public int hopAt() {
        return field_6011.method_12789(HOP_AT);
    }

    public int life() {
        return field_6011.method_12789(LIFE);
    }

    public int maxLife() {
        return field_6011.method_12789(MAX_LIFE);
    }

    /** Id of the entity this vessel came from, -1 if none. */
    public int source() {
        return field_6011.method_12789(SOURCE);
    }

    /**
     * life goes into MAX_LIFE, not LIFE, so the age counter keeps running from its default 0. tech
     * must be non-null because its toString is stored.
     */
    void setup(String skin, boolean slim, String name, class_2960 tech, String refuse, int life, int sourceId) {
        field_6011.method_12778(SKIN, skin);
        field_6011.method_12778(SLIM, slim);
        field_6011.method_12778(NAME, name);
        field_6011.method_12778(TECH, tech.toString());
        field_6011.method_12778(REFUSE, refuse);
        field_6011.method_12778(MAX_LIFE, life);
        field_6011.method_12778(SOURCE, sourceId);
    }

    void hop(int byId) {
        field_6011.method_12778(HOP_BY, byId);
        // HOP_AT is stamped with the entity's current field_6012 value, so readers can measure how
        // long the hop has been running.
        field_6011.method_12778(HOP_AT, field_6012);
    }

    void hopEnd() {
        // Only HOP_BY is cleared; HOP_AT keeps the start stamp of the last hop.
        field_6011.method_12778(HOP_BY, -1);
    }

    @Override
    @Nullable
    public UUID corpseId() {
        return this.corpse;
    }

    @Override
    public void twinClaimed() {
        // Claiming the twin removes this vessel the same way expiry does.
        this.method_31472();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // With the no-gravity flag unset, each tick adds 0.04 downward, moves by the velocity,
        // then scales it by 0.6 horizontally and 0.98 vertically. From rest the first tick moves
        // 0.04 down and leaves vy at -0.0392. Landing zeroes all velocity.
        if (!method_5740()) {
            method_18799(method_18798().method_1031(0, -0.04, 0));
            method_5784(class_1313.field_6308, method_18798());
            method_18799(method_18798().method_18805(0.6, 0.98, 0.6));
            if (method_24828()) {
                method_18799(class_243.field_1353);
            }
        }
        // The lifetime counter runs only on the server, so removal is decided there and never on
        // the client copy.
        if (method_37908().field_9236) {
            return;
        }
        int n = field_6011.method_12789(LIFE) + 1;
        field_6011.method_12778(LIFE, n);
        // With maxLife 1200, the vessel is removed on the tick LIFE reaches 1200. If a hop is open
        // then, LIFE keeps rising and removal happens on the first tick after hopEnd.
        if (n >= maxLife() && hopBy() < 0) {
            method_31472(); // expires unless a hop is in progress
        }
    }

    @Override
    public boolean method_5732() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    @Override
    public boolean method_30948() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_5753() {
        return true;
    }

    @Override
    public boolean method_5640(double distance) {
        return distance < 4096.0;
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        field_6011.method_12778(SKIN, nbt.method_10558("Skin"));
        field_6011.method_12778(SLIM, nbt.method_10577("Slim"));
        field_6011.method_12778(NAME, nbt.method_10558("Name"));
        field_6011.method_12778(TECH, nbt.method_10558("Tech"));
        field_6011.method_12778(REFUSE, nbt.method_10558("Refuse"));
        field_6011.method_12778(LIFE, nbt.method_10550("Life"));
        // HOP_BY, HOP_AT and SOURCE are not saved, so a reloaded vessel starts idle with source
        // -1, and any open hop is forgotten.
        field_6011.method_12778(MAX_LIFE, nbt.method_10545("MaxLife") ? nbt.method_10550("MaxLife") : 1200);
        kind = nbt.method_10545("Kind") ? nbt.method_10558("Kind") : "npc";
        ceMax = nbt.method_10545("CeMax") ? nbt.method_10583("CeMax") : -1;
        traits = new ArrayList<>();
        // The local list hides the field, which is why the loop adds to this.traits. Type 8 is the
        // NBT string tag type, so entries of any other type are not read.
        class_2499 traits = nbt.method_10554("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            this.traits.add(traits.method_10608(i));
        }
        rct = nbt.method_10577("Rct");
        ward = nbt.method_10577("Ward");
        // Absent UUIDs load as null. Entries are written only when non-null, so null round-trips.
        corpse = nbt.method_25928("Corpse") ? nbt.method_25926("Corpse") : null;
        owner = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10582("Skin", skin());
        nbt.method_10556("Slim", slim());
        nbt.method_10582("Name", nameRaw());
        nbt.method_10582("Tech", field_6011.method_12789(TECH));
        nbt.method_10582("Refuse", refuse());
        nbt.method_10569("Life", life());
        nbt.method_10569("MaxLife", maxLife());
        nbt.method_10582("Kind", kind);
        // CeMax is always written, so the -1 "unknown" value survives a save and load.
        nbt.method_10548("CeMax", ceMax);
        var traits = new class_2499();
        for (String id : this.traits) {
            traits.add(class_2519.method_23256(id));
        }
        nbt.method_10566("Traits", traits);
        nbt.method_10556("Rct", rct);
        nbt.method_10556("Ward", ward);
        if (corpse != null) {
            nbt.method_25927("Corpse", corpse);
        }
        if (owner != null) {
            nbt.method_25927("Owner", owner);
        }
    }
}
