package net.quatero;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.ServerHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The mod started once for all tests, as host.ServerHost's main starts it, with config and world in a temp folder. */
final class Started {
    static final ServerHost HOST = start();
    /** Where the player joined. */
    static final net.minecraft.class_243 HOME = player().method_19538();

    private Started() {}

    private static ServerHost start() {
        try {
            Path dir = Files.createTempDirectory("quatero-test");
            System.setProperty("fabric.configDir", dir.resolve("config").toString());
            System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerHost host = ServerHost.start("Tester");
        // No wild curse walks in on a test (one hunting or hurting the player shuts missions); tests summon their mobs.
        host.run("gamerule jjkCurseSpawning false");
        return host;
    }

    static class_3222 player() { return HOST.player(); }

    /** Runs the line as the player's command through the dispatcher. */
    static int run(String line) throws CommandSyntaxException {
        return HOST.server.getCommandManager().getDispatcher().execute(line, HOST.source());
    }

    /**
     * Sets the player's technique (by its path) with full cursed energy and no cooldowns, on a
     * fresh survival record, so no grade gate left by another test shuts a move.
     */
    static void ready(String technique) throws CommandSyntaxException {
        run("jjk progress reset @s");
        run("jjk technique set @s quatero:" + technique);
        // The traits' multipliers follow the technique on the next tick: a cast before it would pay at the last technique's cost.
        net.quatero.trait.Traits.apply(player());
        run("jjk ce @s 100000");
        run("jjk cooldown reset @s");
    }

    /**
     * Summons the type dz blocks in front of the player (who faces +z) at its height, held there
     * (no gravity) so it stands with or without ground; gives the new entity.
     */
    @SuppressWarnings("unchecked")
    static <T extends class_1297> T summon(String type, double dx, double dz) throws CommandSyntaxException {
        List<class_1297> before = all();
        class_3222 p = player();
        run("summon " + type + " " + (p.method_23317() + dx) + " " + p.method_23318() + " " + (p.method_23321() + dz));
        for (class_1297 e : all()) if (!before.contains(e)) { e.method_5875(true); return (T) e; }
        throw new AssertionError("nothing summoned");
    }

    static <T extends class_1297> T summon(String type, double dz) throws CommandSyntaxException { return summon(type, 0, dz); }

    /** Every entity in the player's world. */
    static List<class_1297> all() {
        List<class_1297> list = new ArrayList<>();
        for (class_1297 e : player().method_51469().entities()) list.add(e);
        return list;
    }

    /** The first entity of the type in the player's world, or null. */
    static class_1297 find(net.minecraft.class_1299<?> type) {
        for (class_1297 e : all()) if (e.method_5864() == type && !e.method_31481()) return e;
        return null;
    }

    static void tick(int n) { for (int i = 0; i < n; i++) HOST.tick(); }

    /** Discards every entity but the players, in every world. */
    static void clearEntities() {
        for (class_3218 w : HOST.server.method_3738())
            for (class_1297 e : w.entities()) if (!(e instanceof class_3222)) e.method_31472();
    }

    /** After a test: ends the open domains, discards the entities and takes the player's technique away. */
    static void cleanUp() throws CommandSyntaxException {
        net.quatero.domain.DomainManager.endAll(HOST.server);
        clearEntities();
        // The worlds drop what left them on their next tick; a stagger or frame lock from a blow wears off.
        tick(1);
        for (int i = 0; i < 100 && (net.quatero.combat.Combat.staggered(player()) || net.quatero.technique.naoya.FrameLock.frozen(player())); i++) tick(1);
        run("jjk technique clear @s");
        class_3222 p = player();
        net.quatero.combat.FightMode.set(p, false);
        p.method_5808(HOME.field_1352, HOME.field_1351, HOME.field_1350, 0f, 0f);
        p.method_18799(net.minecraft.class_243.field_1353);
        p.method_6033(p.method_6063());
        // The cuts a blast queued go on over the next ticks: they are done first, so the ground put back stays.
        for (int i = 0; i < 200 && net.quatero.jujutsu.BlockCutter.backlog() > 0; i++) tick(1);
        refillGround();
    }

    /** Puts the overworld's generated ground back within 16 blocks of HOME, where a blast (Fuga's) or a block a test left changed it. */
    static void refillGround() {
        class_3218 w = HOST.server.method_30002();
        net.minecraft.class_2680[] ground = w.getGround();
        int x0 = (int) Math.floor(HOME.field_1352), y0 = (int) Math.floor(HOME.field_1351), z0 = (int) Math.floor(HOME.field_1350);
        for (int x = x0 - 16; x <= x0 + 16; x++)
            for (int y = y0 - 16; y <= y0 + 16; y++)
                for (int z = z0 - 16; z <= z0 + 16; z++) {
                    int i = y - w.method_31607();
                    w.method_8501(new net.minecraft.class_2338(x, y, z), i >= 0 && i < ground.length ? ground[i] : net.minecraft.class_2246.field_10124.method_9564());
                }
    }

    /** How many messages the player has had. */
    static int mark() { return player().getMessages().size(); }

    /** Whether a message since the mark holds the translatable text of the key (as the text stand-in renders it). */
    static boolean told(int mark, String key) {
        String text = net.minecraft.class_2561.method_43471(key).getString();
        List<net.minecraft.class_2561> all = player().getMessages();
        for (net.minecraft.class_2561 m : all.subList(mark, all.size())) if (m.getString().contains(text)) return true;
        return false;
    }

    /** The error the line's command fails with. */
    static CommandSyntaxException fails(String line) {
        return assertThrows(CommandSyntaxException.class, () -> run(line));
    }
}
