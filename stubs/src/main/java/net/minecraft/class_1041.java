// Stand-in for Minecraft's Window (net.minecraft.client.util.Window), for the build and the start example: a hidden GLFW window whose GL context is current on the client thread, its size and GUI scale; nothing is drawn into it.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

public final class class_1041 {
    /** The last GLFW error, for the message when no window can be made. */
    private static String glfwError = "none";
    private static final GLFWErrorCallback ERRORS = GLFWErrorCallback.create((code, description) -> glfwError = GLFWErrorCallback.getDescription(description));
    private long handle;
    private GLCapabilities capabilities;
    private int framebufferWidth;
    private int framebufferHeight;
    private double scaleFactor = 1.0;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Opens the window as the game does (GLFW, an OpenGL 3.2 core context made current on this
     * thread, GL capabilities), hidden; fails when there is no display.
     */
    public class_1041(int width, int height) {
        setSize(width, height);
        GLFW.glfwSetErrorCallback(ERRORS);
        if (!GLFW.glfwInit())
            throw new IllegalStateException("The client needs a display for its OpenGL context, and GLFW found none (" + glfwError
                    + "). Set DISPLAY, e.g. start Xvfb with `Xvfb :99 &` and `export DISPLAY=:99`.");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_NATIVE_CONTEXT_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "quatero", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("The client could not open its OpenGL window (" + glfwError + ").");
        GLFW.glfwMakeContextCurrent(handle);
        capabilities = GL.createCapabilities();
    }

    /** Makes this window's GL context current on the calling thread again, before a frame (another client in the process may have taken it). */
    public void makeCurrent() {
        if (handle == 0L || GLFW.glfwGetCurrentContext() == handle) return;
        GLFW.glfwMakeContextCurrent(handle);
        GL.setCapabilities(capabilities);
    }

    /**
     * The window reports the left mouse button pressed or let go, as the display server does: an X button
     * event sent to the window and taken in by GLFW's event poll, so GLFW's button state (what
     * glfwGetMouseButton reads) follows it.
     */
    public void reportLeftButton(boolean down) {
        long display = handle == 0L ? 0L : org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Display();
        if (display == 0L) return;
        long window = org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Window(handle);
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            org.lwjgl.system.linux.XEvent event = org.lwjgl.system.linux.XEvent.calloc(stack);
            event.xbutton().type(down ? org.lwjgl.system.linux.X11.ButtonPress : org.lwjgl.system.linux.X11.ButtonRelease).display(display).window(window)
                    .root(org.lwjgl.system.linux.X11.XRootWindow(display, 0)).button(org.lwjgl.system.linux.X11.Button1).same_screen(true);
            org.lwjgl.system.linux.X11.XSendEvent(display, window, false, down ? org.lwjgl.system.linux.X11.ButtonPressMask : org.lwjgl.system.linux.X11.ButtonReleaseMask, event);
        }
        // The event comes back from the display server after a round trip.
        for (int i = 0; i < 200 && (GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS) != down; i++) {
            GLFW.glfwPollEvents();
            if ((GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS) != down) try { Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Closes the window and its GL context, as the game does when the client stops. */
    public void close() {
        if (handle == 0L) return;
        GL.setCapabilities(null);
        GLFW.glfwMakeContextCurrent(0L);
        GLFW.glfwDestroyWindow(handle);
        handle = 0L;
    }

    /** Sets the size and picks the largest GUI scale that leaves at least 320x240 GUI pixels. */
    public void setSize(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        setScaleFactor(scale);
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        int w = (int) (framebufferWidth / scaleFactor);
        int h = (int) (framebufferHeight / scaleFactor);
        this.scaledWidth = framebufferWidth / scaleFactor > w ? w + 1 : w;
        this.scaledHeight = framebufferHeight / scaleFactor > h ? h + 1 : h;
    }

    public long method_4490() { return handle; }

    public int method_4489() { return framebufferWidth; }

    public int method_4506() { return framebufferHeight; }

    public double method_4495() { return scaleFactor; }

    public int method_4486() { return scaledWidth; }

    public int method_4502() { return scaledHeight; }
}
