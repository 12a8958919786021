// Stand-in for Minecraft's StructureTemplate (net.minecraft.structure.StructureTemplate), for the build and the start example: the blocks of a structure file, placed mirrored and rotated into a world (template entities are not placed).
package net.minecraft;

import java.util.*;

/**
 * Reads a structure file's single palette list and its blocks, then places them mirrored and
 * rotated about the placement's position and clipped to its box. Unlike Minecraft, it ignores the
 * alternative palettes list, drops each block's saved block-entity data when placing, and never
 * uses the random source. It also ignores the neighbour-update, fluid and entity flags and passes
 * each processor only the current block info, not the original one as well.
 */
public class class_3499 {
    private final List<class_3501> blocks = new ArrayList<>();
    private class_2382 size = new class_2382(0, 0, 0);

    public class_3499() { }

    public class_2382 getSize() { return size; }

    /** Reads size, palette and blocks of a structure NBT file. */
    public void readNbt(class_2487 nbt) {
        blocks.clear();
        class_2499 sizeList = nbt.method_10554("size", 3);
        size = sizeList.size() == 3 ? new class_2382(intAt(sizeList, 0), intAt(sizeList, 1), intAt(sizeList, 2)) : new class_2382(0, 0, 0);
        class_2499 paletteList = nbt.method_10554("palette", 10);
        List<class_2680> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) palette.add(readState(paletteList.method_10602(i)));
        class_2499 blockList = nbt.method_10554("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            class_2487 b = blockList.method_10602(i);
            class_2499 p = b.method_10554("pos", 3);
            int index = b.method_10550("state");
            if (p.size() != 3 || index < 0 || index >= palette.size()) continue;
            blocks.add(new class_3501(new class_2338(intAt(p, 0), intAt(p, 1), intAt(p, 2)), palette.get(index),
                    b.method_10545("nbt") ? b.method_10562("nbt") : null));
        }
    }

    private static int intAt(class_2499 list, int i) { return ((class_2514) list.get(i)).method_10702().intValue(); }

    /** A palette entry's state (Name and Properties); an unknown block is air, an unknown property is left out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_2680 readState(class_2487 entry) {
        class_2960 id = class_2960.method_12829(entry.method_10558("Name"));
        class_2248 block = id == null ? class_2246.field_10124 : class_7923.field_41175.method_10223(id);
        class_2680 state = block.method_9564();
        class_2487 props = entry.method_10562("Properties");
        for (String key : props.method_10541()) {
            class_2769 property = block.method_9595().getProperty(key);
            if (property == null) continue;
            Optional<Comparable> value = property.parse(props.method_10558(key));
            if (value.isPresent()) state = state.method_11657(property, value.get());
        }
        return state;
    }

    /** A local position mirrored, then rotated about the pivot. */
    public static class_2338 transform(class_2338 local, class_2415 mirror, class_2470 rotation, class_2338 pivot) {
        int x = local.method_10263(), y = local.method_10264(), z = local.method_10260();
        if (mirror == class_2415.field_11300) z = -z;
        else if (mirror == class_2415.field_11301) x = -x;
        int px = pivot.method_10263(), pz = pivot.method_10260();
        return switch (rotation) {
            case field_11463 -> new class_2338(px + pz - z, y, pz - px + x);
            case field_11464 -> new class_2338(px + px - x, y, pz + pz - z);
            case field_11465 -> new class_2338(px - pz + z, y, px + pz - x);
            default -> new class_2338(x, y, z);
        };
    }

    private static class_2338 toWorld(class_3492 data, class_2338 pos, class_2338 local) {
        class_2338 t = transform(local, data.getMirror(), data.getRotation(), data.getPosition());
        return new class_2338(t.method_10263() + pos.method_10263(), t.method_10264() + pos.method_10264(), t.method_10260() + pos.method_10260());
    }

    /** Sets the template's blocks into the world at pos, inside the placement's box if it has one, through its processors. */
    public boolean method_15172(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 placementData, class_5819 random, int flags) {
        if (blocks.isEmpty()) return false;
        class_3341 box = placementData.getBoundingBox();
        for (class_3501 info : blocks) {
            class_2338 at = toWorld(placementData, pos, info.comp_1341());
            if (box != null && !box.method_14662(at)) continue;
            class_3501 placed = new class_3501(at, info.comp_1342().method_26185(placementData.getMirror()).method_26186(placementData.getRotation()), info.comp_1343());
            for (class_3491 processor : placementData.getProcessors()) {
                placed = processor.process(placed);
                if (placed == null) break;
            }
            if (placed != null) world.method_8652(placed.comp_1341(), placed.comp_1342(), flags);
        }
        return true;
    }

    public class_3341 method_16187(class_3492 placementData, class_2338 pos) {
        class_2338 a = toWorld(placementData, pos, class_2338.field_10980);
        class_2338 b = toWorld(placementData, pos, new class_2338(size.method_10263() - 1, size.method_10264() - 1, size.method_10260() - 1));
        return class_3341.method_34390(a, b);
    }

    /** The template's blocks of that kind, at their world positions. */
    public List<class_3499.class_3501> method_16445(class_2338 pos, class_3492 placementData, class_2248 block) {
        List<class_3501> out = new ArrayList<>();
        for (class_3501 info : blocks) {
            if (!info.comp_1342().method_27852(block)) continue;
            out.add(new class_3501(toWorld(placementData, pos, info.comp_1341()),
                    info.comp_1342().method_26185(placementData.getMirror()).method_26186(placementData.getRotation()), info.comp_1343()));
        }
        return out;
    }

    public record class_3501(class_2338 comp_1341, class_2680 comp_1342, class_2487 comp_1343) {
    }
}
