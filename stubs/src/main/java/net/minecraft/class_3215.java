// Stand-in for Minecraft's ServerChunkManager (net.minecraft.server.world.ServerChunkManager), for the build and the start example: keeps the chunk tickets it is given until they expire (every chunk stays loaded anyway).
package net.minecraft;

import java.util.*;

public class class_3215 extends class_2802 {
    /** A ticket holding chunks around a position, until the world time it expires at (never for expiry 0). */
    public record Ticket<T>(class_3230<T> type, class_1923 pos, int radius, T argument, long expiresAt) { }

    private final List<Ticket<?>> tickets = new ArrayList<>();

    public class_3215(class_3218 world) { super(world); }

    public <T> void method_17297(class_3230<T> ticketType, class_1923 pos, int radius, T argument) {
        long now = world.method_8510();
        tickets.removeIf(t -> t.type() == ticketType && t.pos().equals(pos) && t.radius() == radius && Objects.equals(t.argument(), argument));
        tickets.add(new Ticket<>(ticketType, pos, radius, argument, ticketType.getExpiryTicks() == 0 ? Long.MAX_VALUE : now + ticketType.getExpiryTicks()));
    }

    public <T> void removeTicket(class_3230<T> ticketType, class_1923 pos, int radius, T argument) {
        tickets.removeIf(t -> t.type() == ticketType && t.pos().equals(pos) && t.radius() == radius && Objects.equals(t.argument(), argument));
    }

    public List<Ticket<?>> getTickets() { return Collections.unmodifiableList(tickets); }

    /** Drops the tickets whose time has run out. */
    public void tick() {
        long now = world.method_8510();
        tickets.removeIf(t -> t.expiresAt() <= now);
    }
}
