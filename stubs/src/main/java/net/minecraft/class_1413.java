// Stand-in for Minecraft's MobVisibilityCache (net.minecraft.entity.mob.MobVisibilityCache), for the build and the start example: line-of-sight answers kept for one tick.
package net.minecraft;

import java.util.*;

public class class_1413 {
    private final class_1308 owner;
    private final Set<class_1297> visible = new HashSet<>();
    private final Set<class_1297> invisible = new HashSet<>();

    public class_1413(class_1308 owner) {
        this.owner = owner;
    }

    public void clear() {
        visible.clear();
        invisible.clear();
    }

    public boolean method_6369(class_1297 entity) {
        if (visible.contains(entity)) return true;
        if (invisible.contains(entity)) return false;
        boolean sees = owner.method_6057(entity);
        (sees ? visible : invisible).add(entity);
        return sees;
    }
}
