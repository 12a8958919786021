// Stand-in for Minecraft's DamageSource (net.minecraft.entity.damage.DamageSource), for the build and the start example: a damage type entry with the entities that caused it.
package net.minecraft;

public class class_1282 {
    private final class_6880<class_8110> type;
    private final class_1297 source;
    private final class_1297 attacker;
    private final class_243 position;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
        this.position = position;
    }

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) { this(type, source, attacker, null); }
    public class_1282(class_6880<class_8110> type, class_243 position) { this(type, null, null, position); }
    public class_1282(class_6880<class_8110> type, class_1297 attacker) { this(type, attacker, attacker); }
    public class_1282(class_6880<class_8110> type) { this(type, null, null, null); }

    /** The entity that dealt the damage directly (the arrow, or the attacker itself). */
    public class_1297 method_5526() { return source; }
    /** The entity responsible for the damage. */
    public class_1297 method_5529() { return attacker; }
    public class_243 method_5510() { return position != null ? position : source != null ? source.method_19538() : null; }
    public boolean isIndirect() { return source != attacker; }
    public class_6880<class_8110> method_48793() { return type; }
    public class_8110 getType() { return type.comp_349(); }
    public String method_5525() { return getType().msgId(); }
    public float getExhaustion() { return getType().exhaustion(); }
    public boolean method_48789(class_6862<class_8110> tag) { return type.method_40220(tag); }
    public boolean method_49708(class_5321<class_8110> typeKey) { return type.method_40225(typeKey); }
    public boolean isSourceCreativePlayer() { return attacker instanceof class_1657 p && p.method_31549().field_7477; }
    public boolean method_5514() {
        return switch (getType().scaling()) {
            case "always" -> true;
            case "when_caused_by_living_non_player" -> attacker instanceof class_1309 && !(attacker instanceof class_1657);
            default -> false;
        };
    }

    /** The death message of the killed entity (getDeathMessage): death.attack.<message id> with the attacker's name (".item" and the item when it holds a named one); with neither entity, ".player" and the prime adversary's name when there is one. */
    public class_2561 method_5506(class_1309 killed) {
        String key = "death.attack." + method_5525();
        if (attacker == null && source == null) {
            class_1309 adversary = killed.method_6124();
            return adversary != null ? class_2561.method_43469(key + ".player", killed.method_5476(), adversary.method_5476())
                    : class_2561.method_43469(key, killed.method_5476());
        }
        class_2561 name = attacker == null ? source.method_5476() : attacker.method_5476();
        class_1799 held = attacker instanceof class_1309 living ? living.method_6047() : class_1799.field_8037;
        if (!held.method_7960() && held.method_7938()) return class_2561.method_43469(key + ".item", killed.method_5476(), name, held.method_7954());
        return class_2561.method_43469(key, killed.method_5476(), name);
    }

    @Override public String toString() { return "DamageSource (" + method_5525() + ")"; }
}
