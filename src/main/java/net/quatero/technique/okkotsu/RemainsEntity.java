/*
 * Defines a body entity that carries a technique id and the carrier's name. The id and an age
 * counter are tracked data, set on the server and seen by clients; the name and an optional corpse
 * UUID exist only on the server and in saved data. Each server tick ages the body until
 * remainsTicks discards it, and eaten or twinClaimed remove it sooner.
 */
package net.quatero.technique.okkotsu;

import java.util.UUID;

import net.quatero.jujutsu.Corpses;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Body left behind that carries a technique id. It falls under gravity,
 * despawns after the configured number of ticks, and can be eaten.
 */
public class RemainsEntity extends class_1297 implements Corpses.Twin {

    /**
     * Tracked so clients can read the carried technique; it is held as a string and parsed in
     * technique().
     */
    private static final class_2940<String> TECH = class_2945
            .method_12791(RemainsEntity.class, class_2943.field_13326);
    private static final class_2940<Integer> AGE = class_2945
            .method_12791(RemainsEntity.class, class_2943.field_13327);

    private String from = "";
    @Nullable
    private UUID corpse;

    public static int spawned;
    public static int eatenCount;

    public RemainsEntity(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    @Override
    protected void method_5693() {
        this.field_6011.method_12784(TECH, "");
        this.field_6011.method_12784(AGE, 0);
    }

    /**
     * @param technique the technique this body carried.
     * @param name      the carrier's name.
     */
    public void setup(class_2960 technique, String name) {
        this.field_6011.method_12778(TECH, technique.toString());
        this.from = name;
    }

    public void corpse(UUID id) {
        this.corpse = id;
    }

    @Nullable
    @Override
    public UUID corpseId() {
        return this.corpse;
    }

    @Override
    public void twinClaimed() {
        method_31472();
    }

    public class_2960 technique() {
        class_2960 id = class_2960.method_12829(this.field_6011.method_12789(TECH));
        // An id that fails to parse gives minecraft:air instead of null.
        return id == null ? new class_2960("minecraft", "air") : id;
    }

    public String fromName() {
        return this.from;
    }

    public int lifeAge() {
        return this.field_6011.method_12789(AGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Unless gravity is off, the body falls 0.04 per tick, moves, then has its velocity damped
        // by 0.6 horizontally and 0.98 vertically. Ground contact zeroes it.
        if (!method_5740()) {
            method_18799(method_18798().method_1031(0, -0.04, 0));
            method_5784(class_1313.field_6308, method_18798());
            method_18799(method_18798().method_18805(0.6, 0.98, 0.6));
            if (method_24828()) {
                method_18799(class_243.field_1353);
            }
        }
        // Motion runs on both sides, but ageing and despawning run only on the server, which syncs
        // the age to clients.
        if (method_37908().field_9236) {
            return;
        }
        int age = this.field_6011.method_12789(AGE) + 1;
        this.field_6011.method_12778(AGE, age);
        // With remainsTicks 200, the body is discarded on its 200th server tick.
        if (age >= OkkotsuModule.CONFIG.remainsTicks) {
            method_31472();
        }
    }

    void eaten() {
        eatenCount++;
        // Corpses.claim runs before discard, and the effect is sent with an empty payload.
        Corpses.claim(this);
        CopyNet.fx(this, CopyNet.FX_REMAINS, b -> {
        });
        method_31472();
    }

    @Override
    public boolean method_5732() {
        return false;
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    @Override
    protected void method_5749(class_2487 tag) {
        this.field_6011.method_12778(TECH, tag.method_10558("Tech"));
        this.from = tag.method_10558("From");
        // Age is saved so a reload continues the lifetime instead of restarting it.
        this.field_6011.method_12778(AGE, tag.method_10550("Age"));
        // The corpse UUID is optional: it is written only when set and read as null when missing,
        // so saves without it still load.
        this.corpse = tag.method_25928("Corpse") ? tag.method_25926("Corpse") : null;
    }

    @Override
    protected void method_5652(class_2487 tag) {
        tag.method_10582("Tech", this.field_6011.method_12789(TECH));
        tag.method_10582("From", this.from);
        tag.method_10569("Age", this.field_6011.method_12789(AGE));
        if (this.corpse != null) {
            tag.method_25927("Corpse", this.corpse);
        }
    }
}
