// Stand-in for Minecraft's DamageSources (net.minecraft.entity.damage.DamageSources), for the build and the start example: damage sources made from the damage_type registry of a registry manager.
package net.minecraft;

public class class_8109 {
    private final class_2378<class_8110> registry;

    public class_8109(class_5455 registryManager) {
        this.registry = registryManager.method_30530(class_7924.field_42534);
    }

    public class_1282 create(class_5321<class_8110> key) { return new class_1282(registry.method_40290(key)); }
    public class_1282 method_48796(class_5321<class_8110> key, class_1297 attacker) { return new class_1282(registry.method_40290(key), attacker); }
    public class_1282 create(class_5321<class_8110> key, class_1297 source, class_1297 attacker) { return new class_1282(registry.method_40290(key), source, attacker); }

    /**
     * The game's DamageSources builds each attacker-less source once and hands back that same
     * object, but this stub makes a new source on every call.
     */
    public class_1282 method_48794() { return create(class_8111.IN_FIRE); }
    public class_1282 method_48830() { return create(class_8111.field_42348); }
    public class_1282 method_48831() { return create(class_8111.MAGIC); }
    public class_1282 fall() { return create(class_8111.field_42345); }
    public class_1282 outOfWorld() { return create(class_8111.field_42347); }
    public class_1282 genericKill() { return create(class_8111.field_44869); }
    public class_1282 method_48812(class_1309 attacker) { return method_48796(class_8111.field_42360, attacker); }
    public class_1282 method_48802(class_1657 attacker) { return method_48796(class_8111.field_42320, attacker); }
    public class_1282 method_48800(class_1297 source, class_1309 attacker) { return create(class_8111.MOB_PROJECTILE, source, attacker); }
    public class_1282 method_48811(class_1297 source, class_1297 attacker) { return create(class_8111.THROWN, source, attacker); }
    public class_1282 method_48815(class_1297 source, class_1297 attacker) { return create(class_8111.INDIRECT_MAGIC, source, attacker); }
    public class_1282 method_48819(class_1297 source, class_1297 attacker) {
        return create(source != null && attacker != null ? class_8111.PLAYER_EXPLOSION : class_8111.EXPLOSION, source, attacker);
    }
    public class_1282 method_48821(class_1297 attacker) { return method_48796(class_8111.field_42333, attacker); }
}
