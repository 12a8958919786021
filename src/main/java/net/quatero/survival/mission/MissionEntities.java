/*
 * Builds five mission entity types with Fabric's FabricEntityTypeBuilder and registers each one
 * under a Quatero id as soon as the class loads. init then attaches a default attribute set to
 * each type through FabricDefaultAttributeRegistry. Calling init is itself a static call, so it
 * also forces the registrations to run first.
 */
package net.quatero.survival.mission;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_4048;
import net.minecraft.class_7923;

/**
 * ミッションの実体種別。
 */
public final class MissionEntities {
    private MissionEntities() {}

    /**
     * Size 0.6 by 1.8, tracked within 8 chunks. SHIN_INSTRUCTOR uses the same box.
     */
    public static final class_1299<Civilian> CIVILIAN = class_2378.method_10230(class_7923.field_41177, Quatero.id("civilian"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, Civilian::new).dimensions(class_4048.method_18385(0.6f, 1.8f)).trackRangeChunks(8).build());

    public static final class_1299<CursedObject> CURSED_OBJECT = class_2378.method_10230(class_7923.field_41177, Quatero.id("cursed_object"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, CursedObject::new).dimensions(class_4048.method_18385(0.8f, 0.7f)).trackRangeChunks(8).trackedUpdateRate(1).build());

    public static final class_1299<ShinInstructor> SHIN_INSTRUCTOR = class_2378.method_10230(class_7923.field_41177, Quatero.id("shin_instructor"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, ShinInstructor::new).dimensions(class_4048.method_18385(0.6f, 1.8f)).trackRangeChunks(8).build());

    /**
     * Only HYDRANT and DRAIN_PUMP are built fireImmune.
     */
    public static final class_1299<Hydrant> HYDRANT = class_2378.method_10230(class_7923.field_41177, Quatero.id("hydrant"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, Hydrant::new).dimensions(class_4048.method_18385(0.75f, 1.15f))
                    .trackRangeChunks(8).trackedUpdateRate(2).fireImmune().build());
    public static final class_1299<DrainPump> DRAIN_PUMP = class_2378.method_10230(class_7923.field_41177, Quatero.id("drain_pump"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, DrainPump::new).dimensions(class_4048.method_18385(0.9f, 1.9f))
                    .trackRangeChunks(8).trackedUpdateRate(2).fireImmune().build());

    /**
     * Must run before any of these entities is created, because living entities need default
     * attributes. Each type gets its own attributes() set, except CURSED_OBJECT.
     */
    public static void init() {
        FabricDefaultAttributeRegistry.register(CIVILIAN, Civilian.attributes());
        // 呪物は生き物としての最低限の属性だけ
        FabricDefaultAttributeRegistry.register(CURSED_OBJECT, class_1309.method_26827());
        FabricDefaultAttributeRegistry.register(SHIN_INSTRUCTOR, ShinInstructor.attributes());
        FabricDefaultAttributeRegistry.register(HYDRANT, Hydrant.attributes());
        FabricDefaultAttributeRegistry.register(DRAIN_PUMP, DrainPump.attributes());
    }
}
