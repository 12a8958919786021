// Stand-in for Minecraft's ServerTask (net.minecraft.server.ServerTask), for the build and the start example: a task queued on the server, with the tick it was made at.
package net.minecraft;

public class class_3738 implements Runnable {
    private final int creationTicks;
    private final Runnable runnable;

    public class_3738(int creationTicks, Runnable runnable) {
        this.creationTicks = creationTicks;
        this.runnable = runnable;
    }

    public int getCreationTicks() { return creationTicks; }

    @Override
    public void run() { runnable.run(); }
}
