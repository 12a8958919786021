// Stand-in for Minecraft's ButtonWidget (net.minecraft.client.gui.widget.ButtonWidget), for the build and the start example: a labelled button that draws its label and runs its action when clicked.
package net.minecraft;

/**
 * Draws only the centred label, with no button texture or hover highlight, and a press plays no
 * click sound, unlike Minecraft's button.
 */
public class class_4185 implements class_364, class_4068, class_8021 {
    protected int x, y, width, height;
    protected class_2561 message;
    protected final class_4185.class_4241 onPress;
    public boolean active = true;
    public boolean visible = true;

    public class_4185(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    public static class_4185.class_7840 method_46430(class_2561 message, class_4185.class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public class_2561 getMessage() { return message; }

    public void onPress() { onPress.onPress(this); }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only a left click presses it here; Minecraft's button also presses on Enter or Space
        // while focused.
        if (!active || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onPress();
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (visible) context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public void setX(int x) { this.x = x; }
    @Override public void setY(int y) { this.y = y; }

    @Override
    public String toString() { return "Button[" + (message == null ? "" : message.getString()) + "]"; }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4185.class_4241 onPress;
        private int x, y, width = 150, height = 20;

        public class_7840(class_2561 message, class_4185.class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46432(int width) {
            this.width = width;
            return this;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
