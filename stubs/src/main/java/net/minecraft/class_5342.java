// Stand-in for Minecraft's LootConditionType (net.minecraft.loot.condition.LootConditionType), for the build and the start example: a kind of loot condition and its JSON serializer.
package net.minecraft;

public class class_5342 {
    private final class_5335<? extends class_5341> jsonSerializer;

    public class_5342(class_5335<? extends class_5341> jsonSerializer) { this.jsonSerializer = jsonSerializer; }

    public class_5335<? extends class_5341> getJsonSerializer() { return jsonSerializer; }
}
