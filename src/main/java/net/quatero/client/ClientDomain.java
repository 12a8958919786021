package net.quatero.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.render.DomainSky;
import net.minecraft.class_243;
import net.minecraft.class_2540;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of one domain: its stage data (id, owner, centre, radius), per-tick and event hooks, and the sky,
 * fog and music overrides used while it is current. Subclasses implement the per-technique behaviour.
 */
@Environment(EnvType.CLIENT)
public abstract class ClientDomain {
    public final int id;
    public final UUID owner;
    public final class_243 stage;
    public final float radius;
    public final double enter; // client time when this domain was created

    /**
     * Stage data is fixed for the life of the domain; a different stage needs a new instance.
     */
    protected ClientDomain(int id, UUID owner, class_243 stage, float radius) {
        this.id = id;
        this.owner = owner;
        this.stage = stage;
        this.radius = radius;
        // ClientState.now() measures in ticks plus the partial tick and needs the running client
        // instance.
        this.enter = ClientState.now();
    }

    /** Per-tick client update for this domain. */
    public abstract void tick();

    /** Handles a server event of the given type, reading its payload from the buffer. */
    public abstract void onEvent(int type, class_2540 data);

    /** Draws the domain sky; the default is a pale white gradient. */
    public void renderSky(WorldRenderContext c) {
        DomainSky.gradient(c, 0xF4F5F8, 0xFFFFFF, 0xE4E8EE, 1f);
    }

    /** Fog colour while this domain is current. */
    public class_243 fogColor() {
        return DomainSky.WHITE_FOG;
    }

    /** Sky colour override, or null for none. */
    @Nullable
    public class_243 skyColor() {
        // Subclasses return a colour only when they want to replace the sky colour.
        return null;
    }

    /** Whether background music is quieted while this domain is current. */
    public boolean quietMusic() {
        return false;
    }

    /** Lowest visible floor height over the given column; unbounded by default. */
    public double visibleFloor(double x, double z) {
        // Positive infinity stands for no floor limit at any column.
        return Double.POSITIVE_INFINITY;
    }
}
