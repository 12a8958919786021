// Stand-in for Minecraft's GoalSelector (net.minecraft.entity.ai.goal.GoalSelector), for the build and the start example: starts, ticks and stops a mob's goals by priority and control.
package net.minecraft;

import java.util.*;
import java.util.stream.Stream;

public class class_1355 {
    private final Set<class_4135> goals = new LinkedHashSet<>();
    private final Map<class_1352.class_4134, class_4135> goalsByControl = new EnumMap<>(class_1352.class_4134.class);
    private final EnumSet<class_1352.class_4134> disabledControls = EnumSet.noneOf(class_1352.class_4134.class);

    public class_1355() { }

    public void method_6277(int priority, class_1352 goal) { goals.add(new class_4135(priority, goal)); }
    public void remove(class_1352 goal) {
        goals.stream().filter(g -> g.method_19058() == goal).filter(class_4135::isRunning).forEach(class_4135::method_6270);
        goals.removeIf(g -> g.method_19058() == goal);
    }
    public Set<class_4135> method_35115() { return goals; }
    public Stream<class_4135> method_19048() { return goals.stream().filter(class_4135::isRunning); }
    public void disableControl(class_1352.class_4134 control) { disabledControls.add(control); }
    public void enableControl(class_1352.class_4134 control) { disabledControls.remove(control); }

    private boolean usesDisabledControl(class_4135 goal) {
        for (class_1352.class_4134 c : goal.method_6271()) if (disabledControls.contains(c)) return true;
        return false;
    }

    /** Stops goals that should not go on, starts the best startable goals whose controls are free or outranked, then ticks all running goals. */
    public void tick() {
        for (class_4135 g : new ArrayList<>(goals)) {
            if (g.isRunning() && (usesDisabledControl(g) || !g.method_6266())) g.method_6270();
        }
        goalsByControl.values().removeIf(g -> !g.isRunning());
        List<class_4135> ordered = new ArrayList<>(goals);
        ordered.sort(Comparator.comparingInt(class_4135::getPriority));
        for (class_4135 g : ordered) {
            if (g.isRunning() || usesDisabledControl(g) || !canTakeControls(g) || !g.method_6264()) continue;
            for (class_1352.class_4134 c : g.method_6271()) {
                class_4135 holder = goalsByControl.get(c);
                if (holder != null) holder.method_6270();
                goalsByControl.put(c, g);
            }
            g.method_6269();
        }
        tickGoals(true);
    }

    private boolean canTakeControls(class_4135 goal) {
        for (class_1352.class_4134 c : goal.method_6271()) {
            class_4135 holder = goalsByControl.get(c);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }

    /** Ticks the running goals; on the in-between ticks only those that run every tick. */
    public void tickGoals(boolean tickAll) {
        for (class_4135 g : new ArrayList<>(goals)) {
            if (g.isRunning() && (tickAll || g.method_38846())) g.method_6268();
        }
    }
}
