// Stand-in for the host's client side (Fabric Loader's client entrypoints, and the game's client joined to its own server as in single player), for the start example: the client stand-in plays the server's player, sees the server's world as packets would show it, moves its own player and sends the movement, ticks and draws each frame beside the server, and takes key presses by binding and key, mouse and text input on its screen.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.lwjgl.glfw.GLFW;

public final class ClientHost {
    private static boolean initialized;

    public final class_310 client;
    private final MinecraftServer server;
    /** The player the client plays; another one after it moves over (playAs). */
    private UUID playerId;
    /** Each server entity's client copy. */
    private final Map<class_1297, class_1297> copies = new HashMap<>();
    /** Each key held down, with the client ticks it stays down. */
    private final Map<class_304, Integer> held = new LinkedHashMap<>();
    /** A left click held down on the screen: the client ticks it stays down, and where. */
    private int clickHeld;
    private double clickX, clickY;
    /** The last overlay message and the newest chat message printed. */
    private class_2561 overlay;
    private class_303 chatPrinted;
    /** The world the client entered last, when not yet printed. */
    private class_2960 entered;
    /** The last teleport of the player taken, and how many packets its handler had sent when last read. */
    private class_243 teleportTaken;
    private class_3244 packetsOf;
    private int packetsRead;

    private ClientHost(class_310 client, class_3222 player) {
        this.client = client;
        this.server = player.method_5682();
        this.playerId = player.method_5667();
    }

    /**
     * Makes the client stand-in and calls every client entrypoint (once a process), starts it, and
     * joins it to the server as player, whom the server has yet to let in; from then on packets
     * pass between the two.
     */
    static ClientHost join(class_3222 player) {
        class_310 client = new class_310(854, 480);
        if (!initialized) {
            initialized = true;
            for (ClientModInitializer m : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        }
        client.start();
        ClientHost host = new ClientHost(client, player);
        class_746 p = host.enter(player);
        ClientPlayNetworking.attach(client, client.method_1562(), player);
        client.method_1562().connect(host.server, host.playerId);
        client.joinWorld(client.field_1687, p);
        return host;
    }

    /**
     * Moves the client over to play another connected player, as leaving the world and joining it
     * as that player would: the client's leave and join events fire, and from then on packets pass
     * between it and that player (of what the server sent the player before, only the mod's packets
     * from while the client was elsewhere reach it), and the client shows that player at once.
     */
    public void playAs(class_3222 player) {
        if (player.method_5667().equals(playerId)) return;
        client.disconnect();
        playerId = player.method_5667();
        teleportTaken = null;
        // The game's packets sent to the player while the client was elsewhere are not replayed; the mod's are.
        packetsOf = player.field_13987;
        packetsRead = packetsOf.getSentPackets().size();
        class_746 p = enter(player);
        ClientPlayNetworking.attach(client, client.method_1562(), player);
        client.method_1562().connect(server, playerId);
        client.joinWorld(client.field_1687, p);
        ClientPlayNetworking.replay();
        // The client shows the player at once, as the game's does on joining: its state from the packets, and a frame (no tick passes).
        update();
        client.render(1f, (int) clickX, (int) clickY);
    }

    /** The player the client plays. */
    public UUID playerId() { return playerId; }

    /** Runs a client line (as run) on the client of player, moving the client over to it first; null for any other line. */
    public List<String> run(class_3222 player, String line) {
        String first = line.strip().split("\\s+")[0];
        if (!first.equals("key") && !first.equals("screen") && !first.equals("hud")) return null;
        playAs(player);
        return run(line);
    }

    /** A new client world like the player's server world, and a new client player in it, as on joining or respawning. */
    private class_746 enter(class_3222 player) {
        class_3218 from = player.method_51469();
        class_638 world = new class_638(client, from.method_27983(), from.method_8597(), from.method_23753(from.method_43126()),
                from.method_30349(), from.method_8450());
        world.setGround(from.getGround());
        world.showBlocksOf(from);
        class_746 p = new class_746(client, world, client.method_1562(), player.method_7334());
        p.setId(player.method_5628());
        if (client.field_1687 != null) for (class_1297 c : copies.values()) client.field_1687.removeEntity(c);
        copies.clear();
        copies.put(player, p);
        copy(player, p);
        client.field_1687 = world;
        return p;
    }

    /**
     * What the server's packets would bring the client (a new world on a respawn or a change of
     * dimension, then each entity's spawn, state, vehicle and removal), as handled before a frame.
     */
    private void update() {
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player != null) {
            class_746 p = client.field_1724;
            if (p == null || p.method_5628() != player.method_5628() || client.field_1687.method_27983() != player.method_51469().method_27983()) {
                boolean otherWorld = client.field_1687.method_27983() != player.method_51469().method_27983();
                client.field_1724 = enter(player);
                client.field_1687.addEntity(client.field_1724);
                entered = client.field_1687.method_27983().method_29177();
                // As on a respawn into another dimension: the terrain screen until the world shows.
                if (otherWorld) client.method_1507(new class_434());
            }
            client.field_1761.setGameMode(player.field_13974.method_14257());
            client.field_1687.setDifficulty(server.method_27728().method_207());
            client.field_1687.setTimeOfDay(player.method_51469().method_8532());
            mirror(player.method_51469());
        }
    }

    /**
     * One client tick: first what the server's packets would bring (update), then the client's tick,
     * the keys let go whose time is up, and one frame.
     */
    public void tick() {
        update();
        client.tick();
        sendMovement();
        for (Iterator<Map.Entry<class_304, Integer>> it = held.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_304, Integer> e = it.next();
            e.setValue(e.getValue() - 1);
            if (e.getValue() > 0) continue;
            input(e.getKey(), false);
            it.remove();
        }
        if (clickHeld > 0 && --clickHeld == 0) letGoOfClick();
        // The mouse stays where the last click left it.
        client.render(1f, (int) clickX, (int) clickY);
    }

    /** Spawns a client copy of each entity new to the world by its type, brings each copy up to date and removes those gone. */
    private void mirror(class_3218 from) {
        class_638 world = client.field_1687;
        Map<class_1297, class_1297> seen = new HashMap<>();
        for (class_1297 e : from.entities()) {
            class_1297 c = copies.get(e);
            if (c == null && (!(e instanceof class_1657) || e instanceof class_3222)) {
                // Another player shows as the game's client shows one: a client player entity of its profile.
                c = e instanceof class_3222 other ? new class_742(world, other.method_7334()) {} : e.method_5864().method_5883(world);
                if (c == null) continue;
                c.setId(e.method_5628());
                c.setUuid(e.method_5667());
                copy(e, c);
                e.field_6037 = false;
                world.addEntity(c);
            } else if (c == client.field_1724) {
                copyOwn((class_3222) e, client.field_1724);
            } else if (c != null) {
                copy(e, c);
                e.field_6037 = false;
            } else {
                continue;
            }
            seen.put(e, c);
        }
        // The passengers packet: each copy rides the copy of its entity's vehicle, or none.
        for (Map.Entry<class_1297, class_1297> m : seen.entrySet()) {
            class_1297 vehicle = m.getKey().method_5854() == null ? null : seen.get(m.getKey().method_5854());
            if (m.getValue().method_5854() == vehicle) continue;
            if (vehicle == null) m.getValue().method_5848();
            else m.getValue().method_5804(vehicle);
        }
        copies.keySet().removeAll(seen.keySet());
        for (Map.Entry<class_1297, class_1297> gone : copies.entrySet()) {
            // A mob that died sent status 60 (its death particles) before its removal.
            if (gone.getKey() instanceof class_1309 l && l.method_29504()) gone.getValue().method_5711((byte) 60);
            world.removeEntity(gone.getValue());
        }
        copies.clear();
        copies.putAll(seen);
    }

    /**
     * What the packets to a player carry of itself: no movement (the client moves its own player),
     * except a teleport (which the client confirms) and a velocity the server changed (knockback,
     * dashes); its tracked data, attributes, health, abilities and whole inventory, and its open
     * menu's slots and cursor stack. The hotbar slot stays the client's own.
     */
    private void copyOwn(class_3222 from, class_746 to) {
        class_3244 handler = from.field_13987;
        class_243 teleport = handler.requestedTeleportPos;
        if (teleport != null && teleport != teleportTaken) {
            teleportTaken = teleport;
            class_243 v = to.method_18798();
            java.util.Set<class_2709> flags = handler.requestedTeleportFlags;
            to.method_5808(from.method_23317(), from.method_23318(), from.method_23321(), from.method_36454(), from.method_36455());
            to.method_18800(flags.contains(class_2709.field_12400) ? v.field_1352 : 0, flags.contains(class_2709.field_12398) ? v.field_1351 : 0,
                    flags.contains(class_2709.field_12403) ? v.field_1350 : 0);
            client.method_1562().send(h -> h.onTeleportConfirm(teleport));
        }
        List<class_2596<?>> sent = handler.getSentPackets();
        if (handler != packetsOf) packetsRead = 0;
        packetsOf = handler;
        for (int i = packetsRead; i < sent.size(); i++) {
            if (sent.get(i) instanceof class_2743 velocity && velocity.id() == from.method_5628()) to.method_18799(velocity.velocity());
            // The open packet: the client makes the menu of its type (an extended one from the opening data) and opens the screen registered for it.
            if (sent.get(i) instanceof class_3944 open && open.type() instanceof net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType<?> type)
                openScreen(type, open, to.method_31548());
        }
        packetsRead = sent.size();
        if (from.field_6037) to.method_18799(from.method_18798());
        from.field_6037 = false;
        to.method_5841().copyFrom(from.method_5841());
        to.method_6127().readNbt(from.method_6127().toNbt());
        to.method_3138(from.method_6032());
        class_1656 a = from.method_31549(), b = to.method_31549();
        b.invulnerable = a.invulnerable;
        b.field_7479 = a.field_7479;
        b.allowFlying = a.allowFlying;
        b.field_7477 = a.field_7477;
        b.field_7476 = a.field_7476;
        class_1661 inventory = from.method_31548();
        for (int i = 0; i < inventory.method_5439(); i++) to.method_31548().method_5447(i, inventory.method_5438(i).method_7972());
        // The inventory and slot-update packets: the open menu's slots and cursor, while the client has the same menu open.
        class_1703 menu = from.field_7512, shown = to.field_7512;
        // The close-screen packet: the server closed the menu the client shows (its player can no longer use it).
        if (shown != to.field_7498 && menu == from.field_7498) to.closeScreen();
        if (shown.syncId != menu.syncId) return;
        for (int i = 0; i < menu.field_7761.size(); i++) shown.method_7611(i).method_48931(menu.method_7611(i).method_7677().method_7972());
        shown.setCursorStack(menu.getCursorStack().method_7972());
    }

    private <T extends class_1703> void openScreen(net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType<T> type, class_3944 open, class_1661 inventory) {
        T handler = type.create(open.syncId(), inventory, open.data());
        client.field_1724.field_7512 = handler;
        class_3929.open(type, client, handler, open.name());
    }

    /** The client player's movement packet: its position, look and ground, to the server. */
    private void sendMovement() {
        class_746 p = client.field_1724;
        if (p == null) return;
        double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
        float yaw = p.method_36454(), pitch = p.method_36455();
        boolean onGround = p.method_24828();
        client.method_1562().send(h -> h.onPlayerMove(x, y, z, yaw, pitch, onGround));
    }

    /** What the spawn, movement, tracker, attribute, health, damage and equipment packets carry. */
    private static void copy(class_1297 from, class_1297 to) {
        to.method_5641(from.method_23317(), from.method_23318(), from.method_23321(), from.method_36454(), from.method_36455());
        to.method_18799(from.method_18798());
        to.method_24830(from.method_24828());
        to.method_18380(from.method_18376());
        to.method_5841().copyFrom(from.method_5841());
        if (from instanceof class_1309 l && to instanceof class_1309 t) {
            t.method_5847(l.method_5791());
            // The damage packet's hurt animation.
            t.field_6254 = l.field_6254;
            t.field_6235 = l.field_6235;
            t.method_6127().readNbt(l.method_6127().toNbt());
            // The health packet reaches the client player through its updateHealth.
            if (t instanceof class_746 cp) cp.method_3138(l.method_6032());
            else t.method_6033(l.method_6032());
            for (class_1304 slot : class_1304.values()) t.method_5673(slot, l.method_6118(slot).method_7972());
        }
    }

    /** Whether a key is still held down by a key line. */
    public boolean holding() { return !held.isEmpty() || clickHeld > 0; }

    /** Whether the left button is held down by a screen click line. */
    public boolean clicking() { return clickHeld > 0; }

    /** The left button is let go: the window reports it, and the screen open then (if any) takes the release. */
    private void letGoOfClick() {
        client.method_22683().reportLeftButton(false);
        if (client.field_1755 != null) client.field_1755.method_25406(clickX, clickY, 0);
    }

    /**
     * Runs a client line: "key <binding> [ticks]", "screen" (the open screen and the texts it drew
     * in its last frame), "screen key <key>", "screen click <x> <y> [ticks]" (the left button held
     * down that many ticks, 0 by default), "screen type <text>" (input
     * to the open screen), or "hud" (the texts the HUD drew in its last frame); null for any other line.
     */
    public List<String> run(String line) {
        String[] words = line.strip().split("\\s+");
        List<String> out = new ArrayList<>();
        class_437 screen = client.field_1755;
        if (words[0].equals("screen") && words.length == 1) {
            out.add("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            if (screen != null) for (class_332.Drawn t : client.screenTexts()) out.add("  " + t);
        } else if (words[0].equals("hud") && words.length == 1) {
            out.add(client.hudTexts().isEmpty() ? "hud: none" : "hud:");
            for (class_332.Drawn t : client.hudTexts()) out.add("  " + t);
        } else if (words[0].equals("screen") && screen == null && (words[1].equals("key") || words[1].equals("click") || words[1].equals("type"))) {
            out.add("screen: none");
        } else if (words[0].equals("screen") && words[1].equals("key") && words.length == 3) {
            Integer code = KEYS.get(words[2].toUpperCase(java.util.Locale.ROOT));
            if (code == null) out.add("Unknown key: " + words[2]);
            else {
                screen.method_25404(code, 0, 0);
                screen.method_16803(code, 0, 0);
                out.add("screen key " + words[2] + ": pressed");
            }
        } else if (words[0].equals("screen") && words[1].equals("click") && (words.length == 4 || words.length == 5)) {
            Double x = number(words[2]), y = number(words[3]);
            int ticks = words.length == 5 ? parse(words[4]) : 0;
            if (x == null || y == null) out.add("Not a position: " + words[2] + " " + words[3]);
            else if (ticks < 1 && words.length == 5) out.add("Not a number of ticks: " + words[4]);
            else {
                client.method_22683().reportLeftButton(true);
                screen.method_25402(x, y, 0);
                clickX = x;
                clickY = y;
                clickHeld = ticks;
                if (ticks == 0) letGoOfClick();
                out.add("screen click " + words[2] + " " + words[3] + (ticks == 0 ? ": clicked" : ": held " + ticks + " ticks"));
            }
        } else if (words[0].equals("screen") && words[1].equals("type") && words.length >= 3) {
            String text = line.strip().substring(line.strip().indexOf("type") + 4).strip();
            for (char ch : text.toCharArray()) screen.method_25400(ch, 0);
            out.add("screen type: " + text);
        } else if (words[0].equals("key") && (words.length == 2 || words.length == 3)) {
            class_304 key = class_304.byTranslationKey(words[1]);
            int ticks = words.length == 3 ? parse(words[2]) : 1;
            if (key == null) out.add("Unknown key binding: " + words[1]);
            else if (ticks < 1) out.add("Not a number of ticks: " + words[2]);
            else {
                input(key, true);
                held.put(key, ticks);
                out.add("key " + words[1] + ": " + (ticks == 1 ? "pressed 1 tick" : "held " + ticks + " ticks"));
            }
        } else {
            return null;
        }
        for (String l : out) System.out.println(l);
        return out;
    }

    private static Double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** GLFW key codes by GLFW key name (GLFW_KEY_ without the prefix). */
    private static final Map<String, Integer> KEYS = new HashMap<>();
    static {
        KEYS.put("SPACE", GLFW.GLFW_KEY_SPACE);
        KEYS.put("ESCAPE", GLFW.GLFW_KEY_ESCAPE);
        KEYS.put("ENTER", GLFW.GLFW_KEY_ENTER);
        KEYS.put("TAB", GLFW.GLFW_KEY_TAB);
        KEYS.put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        KEYS.put("INSERT", GLFW.GLFW_KEY_INSERT);
        KEYS.put("DELETE", GLFW.GLFW_KEY_DELETE);
        KEYS.put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        KEYS.put("LEFT", GLFW.GLFW_KEY_LEFT);
        KEYS.put("DOWN", GLFW.GLFW_KEY_DOWN);
        KEYS.put("UP", GLFW.GLFW_KEY_UP);
        KEYS.put("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP);
        KEYS.put("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN);
        KEYS.put("HOME", GLFW.GLFW_KEY_HOME);
        KEYS.put("END", GLFW.GLFW_KEY_END);
        KEYS.put("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER);
        for (char c = 'A'; c <= 'Z'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'A'));
        for (char c = '0'; c <= '9'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
    }

    /** Presses or lets go of the key: a mouse button through the mouse, as the window reports it; a keyboard binding directly, its key reported held (as shift is read on screens). */
    private void input(class_304 key, boolean down) {
        if (key.field_1655.method_1442() == class_3675.class_307.field_1672) {
            client.field_1729.method_1601(client.method_22683().method_4490(), key.field_1655.method_1444(), down ? 1 : 0, 0);
        } else if (down) {
            class_3675.setKeyPressed(key.field_1655.method_1444(), true);
            key.press();
        } else {
            class_3675.setKeyPressed(key.field_1655.method_1444(), false);
            key.release();
        }
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The world the client entered, and its new chat messages and overlay message, since the last call. */
    List<String> messages() {
        List<String> lines = new ArrayList<>();
        if (entered != null) lines.add("Entered " + entered);
        entered = null;
        List<class_303> chat = client.field_1705.method_1743().messages();
        // The chat hud keeps the newest first.
        int n = chat.indexOf(chatPrinted);
        for (int i = (n < 0 ? chat.size() : n) - 1; i >= 0; i--) lines.add(chat.get(i).content().getString());
        if (!chat.isEmpty()) chatPrinted = chat.get(0);
        class_2561 now = client.field_1705.overlayMessage();
        if (now != null && now != overlay) lines.add(now.getString());
        overlay = now;
        return lines;
    }

    /** Leaves the world, as on disconnecting; packets stop passing, and the client stops. */
    public void leave() {
        client.disconnect();
        ClientPlayNetworking.detach();
        client.stop();
    }
}
