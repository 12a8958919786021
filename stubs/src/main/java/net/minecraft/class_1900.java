// Stand-in for Minecraft's ProtectionEnchantment (net.minecraft.enchantment.ProtectionEnchantment), for the build and the start example: protection against damage of one kind, named by a damage type tag.
package net.minecraft;

public class class_1900 extends class_1887 {
    private final class_6862<class_8110> protects;
    private final int perLevel;

    public class_1900(class_2960 id, class_6862<class_8110> protects, int perLevel) {
        super(id, 4);
        this.protects = protects;
        this.perLevel = perLevel;
    }

    @Override
    public int getProtectionAmount(int level, class_1282 source) {
        return source.method_48789(protects) ? level * perLevel : 0;
    }

    /** Fire protection on the armor shortens burning by 15% a level. */
    public static int method_8238(class_1309 entity, int duration) {
        int level = class_1890.getEquipmentLevel(class_1893.field_9095, entity);
        if (level > 0) duration -= (int) Math.floor(duration * (level * 0.15F));
        return duration;
    }
}
