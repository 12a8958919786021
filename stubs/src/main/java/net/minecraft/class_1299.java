// Stand-in for Minecraft's EntityType (net.minecraft.entity.EntityType), for the build and the start example: factory, spawn group, size and registry id of an entity kind.
package net.minecraft;

public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    /** The marker: an entity that only holds a place. */
    public static final class_1299<MarkerEntity> field_33456 = register("marker", new class_1299<>(MarkerEntity::new, class_1311.field_17715, true, class_4048.method_18385(0f, 0f)));
    public static final class_1299<class_1542> ITEM = register("item", new class_1299<>(class_1542::new, class_1311.field_17715, false, class_4048.method_18384(0.25f, 0.25f)));
    /** The zombie, with its attributes as the game's DefaultAttributeRegistry holds them. */
    public static final class_1299<class_1642> field_6051 = register("zombie", new class_1299<>(class_1642::new, class_1311.field_6302, false, class_4048.method_18384(0.6f, 1.95f)));
    static { class_5132.register(field_6051, class_1642.method_26940().method_26866()); }
    public static final class_1299<class_1686> field_6045 = register("potion", new class_1299<>(class_1686::new, class_1311.field_17715, false, class_4048.method_18384(0.25f, 0.25f)));
    public static final class_1299<class_3222> PLAYER = register("player", new class_1299<>((type, world) -> null, class_1311.field_17715, false, class_4048.method_18384(0.6f, 1.8f)));

    private final class_1299.class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final boolean summonable;
    private final boolean fireImmune;
    private final boolean saveable;
    private final class_4048 dimensions;
    private String translationKey;

    /** A type whose entities are saved with their world (or, not saveable, never are) and that summon may make. */
    public class_1299(class_1299.class_4049<T> factory, class_1311 spawnGroup, boolean saveable, boolean summonable, boolean fireImmune, class_4048 dimensions) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.saveable = saveable;
        this.summonable = summonable;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
    }

    public class_1299(class_1299.class_4049<T> factory, class_1311 spawnGroup, boolean fireImmune, class_4048 dimensions) {
        this(factory, spawnGroup, true, true, fireImmune, dimensions);
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_1299<T> type) {
        return class_2378.method_10230(class_7923.field_41177, new class_2960(id), type);
    }

    public T method_5883(class_1937 world) { return factory.create(this, world); }
    public class_1311 getSpawnGroup() { return spawnGroup; }
    public boolean isFireImmune() { return fireImmune; }
    /** Whether its entities are saved with their world (isSaveable). */
    public boolean isSaveable() { return saveable; }
    /** Whether the summon command may make it (isSummonable). */
    public boolean method_5896() { return summonable; }
    public class_4048 method_18386() { return dimensions; }
    public class_238 method_17683(double x, double y, double z) { return dimensions.method_30757(new class_243(x, y, z)); }
    public String method_5882() {
        if (translationKey == null) translationKey = class_156.method_646("entity", class_7923.field_41177.method_10221(this));
        return translationKey;
    }
    public class_2561 method_5897() { return class_2561.method_43471(method_5882()); }
    public String method_35050() { return method_5882().substring(method_5882().lastIndexOf('.') + 1); }
    public boolean method_20210(class_6862<class_1299<?>> tag) { return class_7923.field_41177.method_47983(this).method_40220(tag); }

    @SuppressWarnings("unchecked")
    @Override public T method_31796(class_1297 entity) { return entity.method_5864() == this ? (T) entity : null; }
    @Override public Class<? extends class_1297> method_31794() { return class_1297.class; }

    @Override public String toString() { return "EntityType[" + method_5882() + "]"; }

    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    /** The marker entity: no size, no ticking state. */
    public static class MarkerEntity extends class_1297 {
        public MarkerEntity(class_1299<?> type, class_1937 world) { super(type, world); this.field_5960 = true; }
    }
}
