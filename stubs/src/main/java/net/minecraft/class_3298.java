// Stand-in for Minecraft's Resource (net.minecraft.resource.Resource), for the build and the start example: a file of a resource pack, opened on demand.
package net.minecraft;

import java.io.*;
import java.nio.charset.StandardCharsets;

public class class_3298 {
    /** Opens the resource's bytes. */
    public interface InputSupplier {
        InputStream get() throws IOException;
    }

    private final String packName;
    private final InputSupplier inputSupplier;

    public class_3298(String packName, InputSupplier inputSupplier) {
        this.packName = packName;
        this.inputSupplier = inputSupplier;
    }

    public String getResourcePackName() { return packName; }

    public InputStream method_14482() throws IOException { return inputSupplier.get(); }

    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(method_14482(), StandardCharsets.UTF_8));
    }
}
