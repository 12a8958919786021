// Stand-in for Minecraft's BucketItem (net.minecraft.item.BucketItem), for the build and the start example: a bucket (nothing is placed or thrown here).
package net.minecraft;

public class class_1755 extends class_1792 {
    public class_1755(class_1792.class_1793 settings) { super(settings); }
}
