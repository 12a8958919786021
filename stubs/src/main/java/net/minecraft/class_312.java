// Stand-in for Minecraft's Mouse (net.minecraft.client.Mouse), for the build and the start example: mouse buttons and the wheel as the window reports them (the host reports them here), to the open screen or else to the key bindings and the hotbar.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    /** The cursor, in window pixels. */
    private double x;
    private double y;
    /** Wheel turns not yet a whole step. */
    private double eventDeltaWheel;

    public class_312(class_310 client) {
        this.client = client;
    }

    /**
     * A button pressed (action 1) or let go (0): to the open screen at the cursor; with no screen
     * open, the bindings of that button are held or let go, and a press counts for them.
     */
    public void method_1601(long window, int button, int action, int mods) {
        if (window != client.method_22683().method_4490()) return;
        boolean pressed = action == 1;
        class_437 screen = client.field_1755;
        if (screen != null) {
            double sx = x * client.method_22683().method_4486() / client.method_22683().method_4489();
            double sy = y * client.method_22683().method_4502() / client.method_22683().method_4506();
            if (pressed) screen.method_25402(sx, sy, button);
            else screen.method_25406(sx, sy, button);
            return;
        }
        class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button);
        class_304.method_1416(key, pressed);
        if (pressed) class_304.method_1420(key);
    }

    /** The wheel turned: to the open screen at the cursor, or else whole steps move the hotbar selection. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen != null) {
            double sx = x * client.method_22683().method_4486() / client.method_22683().method_4489();
            double sy = y * client.method_22683().method_4502() / client.method_22683().method_4506();
            screen.method_25401(sx, sy, vertical);
            return;
        }
        if (client.field_1724 == null) return;
        if (eventDeltaWheel != 0 && Math.signum(vertical) != Math.signum(eventDeltaWheel)) eventDeltaWheel = 0;
        eventDeltaWheel += vertical;
        int steps = (int) eventDeltaWheel;
        if (steps == 0) return;
        eventDeltaWheel -= steps;
        class_1661 inventory = client.field_1724.method_31548();
        inventory.field_7545 = Math.floorMod(inventory.field_7545 - (int) Math.signum(steps), 9);
    }
}
