package net.quatero.technique.jogo;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

/**
 * Jogo's head as an item. It is worn in the head slot, where the volcano head layer draws its
 * glow; using it puts it on, swapping with whatever was worn there.
 */
public class JogoHeadItem extends class_1792 {

    public JogoHeadItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 held = user.method_5998(hand);
        class_1799 worn = user.method_6118(class_1304.field_6169);
        // Already wearing one: nothing to swap.
        if (worn.method_31574(this)) return class_1271.method_22431(held);
        user.method_5673(class_1304.field_6169, held.method_7972());
        // The hand takes what was worn, or empties when the head slot was bare.
        user.method_6122(hand, worn.method_7972());
        return class_1271.method_29237(user.method_5998(hand), world.field_9236);
    }
}
