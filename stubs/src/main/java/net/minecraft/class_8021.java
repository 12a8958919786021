// Stand-in for Minecraft's Widget (net.minecraft.client.gui.widget.Widget), for the build and the start example: a placed rectangle.
package net.minecraft;

public interface class_8021 {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    void setX(int x);

    void setY(int y);

    default void method_48229(int x, int y) {
        setX(x);
        setY(y);
    }
}
