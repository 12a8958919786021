package net.quatero.technique.megumi;

import net.minecraft.class_1792;

/**
 * A lock of Megumi's hair: a keepsake item, stacking to one and left out of the mod's tab. It has
 * no use of its own.
 */
public class MegumiHairItem extends class_1792 {

    public MegumiHairItem(class_1792.class_1793 settings) {
        super(settings);
    }
}
