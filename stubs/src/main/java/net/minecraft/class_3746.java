// Stand-in for one of Minecraft's world views (class_3746; the mappings at hand name only its getTopPosition), for the build and the start example.
package net.minecraft;

public interface class_3746 {
    class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos);
}
