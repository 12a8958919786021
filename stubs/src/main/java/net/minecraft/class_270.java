// Stand-in for Minecraft's AbstractTeam (net.minecraft.scoreboard.AbstractTeam), for the build and the start example: a scoreboard team's name and whether its members may hurt each other.
package net.minecraft;

public class class_270 {
    private final String name;
    private boolean friendlyFire = true;

    public class_270(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean method_1205() { return friendlyFire; }

    public void setFriendlyFireAllowed(boolean friendlyFire) { this.friendlyFire = friendlyFire; }
}
