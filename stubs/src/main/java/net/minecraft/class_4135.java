// Stand-in for Minecraft's PrioritizedGoal (net.minecraft.entity.ai.goal.PrioritizedGoal), for the build and the start example: a goal with its priority and whether it runs.
package net.minecraft;

import java.util.EnumSet;

public class class_4135 extends class_1352 {
    private final class_1352 goal;
    private final int priority;
    private boolean running;

    public class_4135(int priority, class_1352 goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public class_1352 method_19058() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }
    /** A lower priority number wins a control over a stoppable running goal. */
    public boolean canBeReplacedBy(class_4135 other) { return canStop() && other.priority < priority; }

    @Override public boolean method_6264() { return goal.method_6264(); }
    @Override public boolean method_6266() { return goal.method_6266(); }
    @Override public boolean canStop() { return goal.canStop(); }
    @Override public void method_6269() {
        if (running) return;
        running = true;
        goal.method_6269();
    }
    @Override public void method_6270() {
        if (!running) return;
        running = false;
        goal.method_6270();
    }
    @Override public boolean method_38846() { return goal.method_38846(); }
    @Override public void method_6268() { goal.method_6268(); }
    @Override public void method_6265(EnumSet<class_1352.class_4134> controls) { goal.method_6265(controls); }
    @Override public EnumSet<class_1352.class_4134> method_6271() { return goal.method_6271(); }

    @Override public boolean equals(Object o) { return o instanceof class_4135 p && p.goal.equals(goal); }
    @Override public int hashCode() { return goal.hashCode(); }
}
