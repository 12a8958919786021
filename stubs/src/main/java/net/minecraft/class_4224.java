// Stand-in for Minecraft's Source (net.minecraft.client.sound.Source), for the build and the start example: an audio source by its OpenAL pointer; plays nothing.
package net.minecraft;

public class class_4224 {
    private final int field_18893;

    public class_4224(int pointer) {
        this.field_18893 = pointer;
    }

    /** Starts playback; with no audio device nothing is heard. */
    public void method_19650() { }
}
