// Stand-in for Minecraft's SimpleOption (net.minecraft.client.option.SimpleOption), for the build and the start example: one game option's current value.
package net.minecraft;

public class class_7172<T> {
    private final String key;
    private T value;

    public class_7172(String key, T defaultValue) {
        this.key = key;
        this.value = defaultValue;
    }

    public T method_41753() { return value; }

    public void setValue(T value) { this.value = value; }

    @Override
    public String toString() { return key + "=" + value; }
}
