// Stand-in for Minecraft's StructureAccessor (net.minecraft.world.gen.StructureAccessor), for the build and the start example: the structures a world has generated, which here is none.
package net.minecraft;

public class class_5138 {
    public class_5138() { }

    /** The structure of the tag holding the position: the stand-in's worlds generate no structures, so it is the empty start. */
    public class_3449 method_41413(class_2338 pos, class_6862<class_3195> tag) { return class_3449.DEFAULT; }
}
