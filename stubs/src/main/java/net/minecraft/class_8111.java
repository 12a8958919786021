// Stand-in for Minecraft's DamageTypes (net.minecraft.entity.damage.DamageTypes), for the build and the start example: keys of the game's damage types.
package net.minecraft;

public class class_8111 {
    public static final class_5321<class_8110> IN_FIRE = of("in_fire");
    public static final class_5321<class_8110> field_42340 = of("in_wall");
    public static final class_5321<class_8110> field_42341 = of("cramming");
    public static final class_5321<class_8110> field_42342 = of("drown");
    public static final class_5321<class_8110> field_42345 = of("fall");
    public static final class_5321<class_8110> field_42346 = of("fly_into_wall");
    public static final class_5321<class_8110> field_42347 = of("out_of_world");
    public static final class_5321<class_8110> field_42348 = of("generic");
    public static final class_5321<class_8110> MAGIC = of("magic");
    public static final class_5321<class_8110> field_42360 = of("mob_attack");
    public static final class_5321<class_8110> field_42319 = of("mob_attack_no_aggro");
    public static final class_5321<class_8110> field_42320 = of("player_attack");
    public static final class_5321<class_8110> MOB_PROJECTILE = of("mob_projectile");
    public static final class_5321<class_8110> THROWN = of("thrown");
    public static final class_5321<class_8110> INDIRECT_MAGIC = of("indirect_magic");
    public static final class_5321<class_8110> EXPLOSION = of("explosion");
    public static final class_5321<class_8110> PLAYER_EXPLOSION = of("player_explosion");
    public static final class_5321<class_8110> field_42333 = of("sonic_boom");
    public static final class_5321<class_8110> field_44869 = of("generic_kill");

    /** The game's own entry for one of the keys above (as DamageTypes.bootstrap registers it): message id, scaling and exhaustion. */
    public static class_8110 vanilla(String id) {
        return switch (id) {
            case "in_fire" -> new class_8110("inFire", 0.1F);
            case "in_wall" -> new class_8110("inWall", 0.0F);
            case "fly_into_wall" -> new class_8110("flyIntoWall", 0.0F);
            case "out_of_world" -> new class_8110("outOfWorld", 0.0F);
            case "mob_attack", "mob_attack_no_aggro", "mob_projectile" -> new class_8110("mob", 0.1F);
            case "player_attack" -> new class_8110("player", 0.1F);
            case "thrown" -> new class_8110("thrown", 0.1F);
            case "indirect_magic" -> new class_8110("indirectMagic", 0.0F);
            case "explosion" -> new class_8110("explosion", "always", 0.1F);
            case "player_explosion" -> new class_8110("explosion.player", "always", 0.1F);
            case "sonic_boom" -> new class_8110("sonic_boom", "always", 0.0F);
            case "generic_kill" -> new class_8110("genericKill", 0.0F);
            // Any other id gets an entry here, with the id itself as message id and no exhaustion,
            // even ids the game never registers, for which the game has no entry.
            default -> new class_8110(id, 0.0F);
        };
    }

    private static class_5321<class_8110> of(String id) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960(id));
    }
}
