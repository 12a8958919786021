// Stand-in for Minecraft's ItemStackArgumentType (net.minecraft.command.argument.ItemStackArgumentType), for the start example's give: an item id with an optional NBT compound, as "minecraft:splash_potion{Potion:\"minecraft:water\"}".
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2287 implements ArgumentType<class_2287.Item> {
    /** The item's id and its NBT (null when none was written). */
    public record Item(class_2960 id, class_2487 nbt) { }

    public static class_2287 method_9776() { return new class_2287(); }

    public static Item get(CommandContext<class_2168> context, String name) { return context.getArgument(name, Item.class); }

    @Override
    public Item parse(StringReader reader) throws CommandSyntaxException {
        class_2960 id = class_2232.readId(reader);
        return new Item(id, reader.canRead() && reader.peek() == '{' ? new class_2522(reader).method_10727() : null);
    }
}
