package net.quatero.technique.megumi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.domain.DomainManager;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The Chimera Shadow Garden anchor: an invisible, collisionless entity at the
 * activation point that tracks the garden's state and clones. It is a
 * {@link DomainManager.Refined} domain at {@link #refinement() 0.30}.
 */
public class GardenAnchorEntity extends class_1297 implements DomainManager.Refined {

    public static final float REFINEMENT = 0.30f;

    @Override
    public float refinement() {
        return REFINEMENT;
    }

    @Override
    public void scatter() {
        // Runs only on the server, and only once: an anchor already removed does nothing.
        if (this.method_37908().field_9236 || this.method_31481()) return;
        MinecraftServer server = this.method_5682();
        class_1309 ownerEntity = (owner != null && server != null)
                ? TenShadowsTechnique.find(server, owner) : null;
        if (ownerEntity != null) {
            TenShadowsTechnique.State st = TenShadowsTechnique.state(ownerEntity);
            // Only the owner's current garden is ended through ShadowGarden; an anchor the owner
            // no longer points at falls through to plain cleanup.
            if (st.garden == this) {
                ShadowGarden.end(ownerEntity, st, false); // caster still alive: end the garden properly
                return;
            }
        }
        // Also reached when no owner is set, there is no server, or the owner can't be found.
        ShadowGarden.cleanup(this); // no caster owns this garden: just despawn
        this.method_31472();
    }
    private static final class_2940<Float> RADIUS = class_2945
            .method_12791(GardenAnchorEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> CLOSED = class_2945
            .method_12791(GardenAnchorEntity.class, class_2943.field_13323);
    /** Synced counter. */
    private static final class_2940<Integer> LEFT = class_2945
            .method_12791(GardenAnchorEntity.class, class_2943.field_13327);
    /** Owner network id (synced). */
    private static final class_2940<Integer> OWNER = class_2945
            .method_12791(GardenAnchorEntity.class, class_2943.field_13327);

    @Nullable UUID owner;
    int life;
    /** Ticks since the controller was last confirmed alive; past 40 the anchor
     *  cleans up and removes itself. */
    int orphan;
    int outside;
    /** Whether a decoy has been used in this garden. */
    boolean decoyUsed;
    /** Per-entity stand-still tracking. */
    final Map<UUID, int[]> still = new HashMap<>();
    /** IDs of slowed entities. */
    final Set<UUID> slowed = new HashSet<>();
    final List<ShadowCloneEntity> clones = new ArrayList<>();

    public GardenAnchorEntity(class_1299<?> type, class_1937 world) {
        super((class_1299<? extends class_1297>) type, world);
        this.field_5960 = true;
        this.method_5875(true);
    }

    @Override
    protected void method_5693() {
        this.field_6011.method_12784(RADIUS, 16.0f);
        this.field_6011.method_12784(CLOSED, false);
        this.field_6011.method_12784(LEFT, 0);
        // -1 is the "no owner" value that ownerId() reports.
        this.field_6011.method_12784(OWNER, -1);
    }

    public float radius() { return this.field_6011.method_12789(RADIUS); }
    public void setRadius(float r) { this.field_6011.method_12778(RADIUS, r); }

    public boolean closed() { return this.field_6011.method_12789(CLOSED); }
    public void setClosed(boolean c) { this.field_6011.method_12778(CLOSED, c); }

    public int left() { return this.field_6011.method_12789(LEFT); }
    void setLeft(int l) { this.field_6011.method_12778(LEFT, l); }

    /** The controlling caster's network id, or -1 when unset. */
    public int ownerId() { return this.field_6011.method_12789(OWNER); }
    void setOwnerId(int id) { this.field_6011.method_12778(OWNER, id); }

    /** Server ticks this anchor has lived. */
    public int life() { return this.life; }

    @Override
    public void method_5773() {
        super.method_5773();
        // Client copies keep no life count and run no watchdog; only the server removes the
        // anchor.
        if (this.method_37908().field_9236) return;
        this.life++;
        // orphan is incremented before the test. After touch() sets it to 0, the anchor is removed
        // on the 41st tick in a row without another touch.
        if (++this.orphan > 40) {
            ShadowGarden.cleanup(this);
            this.method_31472();
        }
    }
    /** The controller confirmed alive this tick: reset the orphan watchdog. */
    void touch() { this.orphan = 0; }

    @Override
    public boolean method_31746() { return false; }

    // Nothing is saved or loaded.
    @Override
    protected void method_5749(class_2487 nbt) { }
    @Override
    protected void method_5652(class_2487 nbt) { }

    @Override
    public boolean method_5640(double distance) {
        // The argument is a squared distance: 128 * 128 = 16384.
        return distance < 16384.0; // 128 blocks
    }
}
