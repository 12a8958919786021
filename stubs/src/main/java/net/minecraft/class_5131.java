// Stand-in for Minecraft's AttributeContainer (net.minecraft.entity.attribute.AttributeContainer), for the build and the start example: an entity's attribute instances.
package net.minecraft;

import java.util.*;
import java.util.function.Consumer;

/**
 * Holds an entity's attribute instances, made on first use from its type's defaults, and saves and
 * loads them.
 */
public class class_5131 {
    private final class_5132 defaults;
    private final Map<class_1320, class_1324> instances = new LinkedHashMap<>();
    private final Consumer<class_1324> updateCallback;

    public class_5131(class_5132 defaults) { this(defaults, inst -> { }); }

    public class_5131(class_5132 defaults, Consumer<class_1324> updateCallback) {
        this.defaults = defaults;
        this.updateCallback = updateCallback;
    }

    public boolean method_27306(class_1320 attribute) { return instances.containsKey(attribute) || defaults.has(attribute); }

    /** The entity's instance of attribute, made on first use; null when its type has no such attribute. */
    public class_1324 method_26842(class_1320 attribute) {
        class_1324 inst = instances.get(attribute);
        if (inst == null && defaults.has(attribute)) {
            inst = defaults.createInstance(attribute, updateCallback);
            instances.put(attribute, inst);
        }
        return inst;
    }

    public double method_26852(class_1320 attribute) {
        class_1324 inst = instances.get(attribute);
        if (inst != null) return inst.method_6194();
        return attribute.method_6165(defaults.getBaseValue(attribute));
    }

    public Collection<class_1324> instances() { return instances.values(); }

    /** Base values and persistent modifiers, keyed by the attribute's translation key. */
    public class_2487 toNbt() {
        // The game writes a list that names each attribute by its registry id and keeps modifiers
        // in a list with their UUIDs. This compound is keyed by translation key and by modifier
        // UUID string instead, a shape that readNbt below matches.
        class_2487 out = new class_2487();
        for (class_1324 inst : instances.values()) {
            class_2487 a = new class_2487();
            a.method_10549("Base", inst.method_6201());
            class_2487 mods = new class_2487();
            for (class_1322 m : inst.getModifiers()) {
                if (!inst.isPersistent(m.method_6189())) continue;
                class_2487 mn = new class_2487();
                mn.method_10582("Name", m.getName());
                mn.method_10549("Amount", m.method_6186());
                mn.method_10569("Operation", m.method_6182().ordinal());
                mods.method_10566(m.method_6189().toString(), mn);
            }
            a.method_10566("Modifiers", mods);
            out.method_10566(inst.getAttribute().getTranslationKey(), a);
        }
        return out;
    }

    public void readNbt(class_2487 nbt) {
        for (class_1320 attribute : defaults.attributes()) {
            String key = attribute.getTranslationKey();
            if (!nbt.method_10545(key)) continue;
            class_1324 inst = method_26842(attribute);
            class_2487 a = nbt.method_10562(key);
            inst.method_6192(a.method_10574("Base"));
            class_2487 mods = a.method_10562("Modifiers");
            for (String id : mods.method_10541()) {
                class_2487 mn = mods.method_10562(id);
                UUID uuid = UUID.fromString(id);
                inst.method_6200(uuid);
                inst.method_26837(new class_1322(uuid, mn.method_10558("Name"), mn.method_10574("Amount"), class_1322.class_1323.values()[mn.method_10550("Operation")]));
            }
        }
    }
}
