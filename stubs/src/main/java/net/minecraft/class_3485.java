// Stand-in for Minecraft's StructureTemplateManager (net.minecraft.structure.StructureTemplateManager), for the build and the start example: templates read from data/<namespace>/structures/<path>.nbt, kept once read.
package net.minecraft;

import java.io.*;
import java.util.*;
import java.util.zip.GZIPInputStream;

/**
 * Caches every lookup, misses included, and reads only from resources; a file that fails to read
 * throws here, where Minecraft logs it and gives empty.
 */
public class class_3485 {
    private final class_3300 resourceManager;
    private final Map<class_2960, Optional<class_3499>> templates = new HashMap<>();

    public class_3485(class_3300 resourceManager) { this.resourceManager = resourceManager; }

    public Optional<class_3499> method_15094(class_2960 id) {
        return templates.computeIfAbsent(id, this::load);
    }

    private Optional<class_3499> load(class_2960 id) {
        class_2960 file = new class_2960(id.method_12836(), "structures/" + id.method_12832() + ".nbt");
        Optional<class_3298> resource = resourceManager.method_14486(file);
        if (resource.isEmpty()) return Optional.empty();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(resource.get().method_14482())))) {
            class_3499 template = new class_3499();
            template.readNbt(class_2507.method_10627(in));
            return Optional.of(template);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read structure " + id, e);
        }
    }
}
