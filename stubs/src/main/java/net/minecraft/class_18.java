// Stand-in for Minecraft's PersistentState (net.minecraft.world.PersistentState), for the build and the start example: world data saved as a gzipped NBT file when marked dirty.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class class_18 {
    /** The data version written with each file (that of Minecraft 1.20.1). */
    public static final int DATA_VERSION = 3465;

    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt);

    public void method_80() { method_78(true); }

    public void method_78(boolean dirty) { this.dirty = dirty; }

    public boolean method_79() { return dirty; }

    /** Writes {data: writeNbt(..), DataVersion} to the file if dirty, and clears the flag. */
    public void method_17919(File file) {
        if (!dirty) return;
        class_2487 root = new class_2487();
        root.method_10566("data", method_75(new class_2487()));
        root.method_10569("DataVersion", DATA_VERSION);
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            class_2507.method_30614(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + this + " to " + file, e);
        }
        method_78(false);
    }
}
