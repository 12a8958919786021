// Stand-in for Minecraft's SplashPotionItem (net.minecraft.item.SplashPotionItem), for the start example: thrown on use as a potion entity carrying the stack.
package net.minecraft;

public class class_1828 extends class_1792 {
    public class_1828(class_1792.class_1793 settings) { super(settings); }

    /** Throws the potion where the user looks (on the server), using one up outside creative. */
    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (!world.field_9236) {
            class_1686 potion = new class_1686(world, user);
            potion.method_16940(stack);
            potion.method_24919(user, user.method_36455(), user.method_36454(), -20.0F, 0.5F, 1.0F);
            world.method_8649(potion);
        }
        if (!user.method_31549().field_7477) stack.method_7934(1);
        return class_1271.method_29237(stack, world.field_9236);
    }
}
