// Stand-in for Minecraft's ServerCommandSource (net.minecraft.server.command.ServerCommandSource), for the build and the start example: who runs a command, where, with what permission level, and where its feedback goes.
package net.minecraft;

import java.util.function.*;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.server.MinecraftServer;

/**
 * Holds who runs a command, where, at what level and where its messages go; each with- method
 * returns a copy with one part changed, and silent drops every message.
 */
public class class_2168 implements class_2172 {
    public static final SimpleCommandExceptionType REQUIRES_PLAYER_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType REQUIRES_ENTITY_EXCEPTION = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final class_2165 output;
    private final class_243 position;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;

    public class_2168(class_2165 output, class_243 position, class_3218 world, int level, String name, class_2561 displayName,
                      MinecraftServer server, class_1297 entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.world = world;
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The source of a player's own commands: the player's position, world and permission level; messages are printed and kept in the player's messages. */
    public static class_2168 forPlayer(class_3222 player) {
        String name = player.method_5477().getString();
        class_2165 out = message -> {
            System.out.println("[to " + name + "] " + message.getString());
            player.method_43496(message);
        };
        return new class_2168(out, player.method_19538(), player.method_51469(), player.permissionLevel, name, player.method_5476(),
                player.method_5682(), player, false);
    }

    /**
     * This stub also takes the entity's own position and world. Minecraft's withEntity keeps the
     * source's position and world, and changes only the entity, name and display name.
     */
    public class_2168 withEntity(class_1297 entity) {
        return new class_2168(output, entity.method_19538(), (class_3218) entity.method_37908(), level, entity.method_5477().getString(),
                entity.method_5476(), server, entity, silent);
    }

    public class_2168 withLevel(int level) {
        return new class_2168(output, position, world, level, name, displayName, server, entity, silent);
    }

    public class_2168 withSilent() {
        return new class_2168(output, position, world, level, name, displayName, server, entity, true);
    }

    @Override
    public boolean method_9259(int level) { return this.level >= level; }

    public int getLevel() { return level; }

    public String method_9214() { return name; }

    public class_2561 getDisplayName() { return displayName; }

    public MinecraftServer method_9211() { return server; }

    public class_3218 getWorld() { return world; }

    public class_243 getPosition() { return position; }

    public class_1297 method_9228() { return entity; }

    public class_1297 method_9229() throws CommandSyntaxException {
        if (entity == null) throw REQUIRES_ENTITY_EXCEPTION.create();
        return entity;
    }

    public class_3222 method_44023() { return entity instanceof class_3222 player ? player : null; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw REQUIRES_PLAYER_EXCEPTION.create();
    }

    public void method_45068(class_2561 message) {
        if (!silent) output.method_43496(message);
    }

    /**
     * The second argument is ignored here. In Minecraft, feedback with it set is also sent to the
     * server's operators.
     */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        if (!silent) output.method_43496(feedbackSupplier.get());
    }

    /** Errors are shown in red. */
    public void method_9213(class_2561 message) {
        if (!silent) output.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
}
