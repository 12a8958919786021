// Stand-in for Minecraft's Entity (net.minecraft.entity.Entity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_5568, class_1275, class_2165, AttachmentTarget {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private int id = CURRENT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final class_1299<?> type;
    private class_1937 world;
    public boolean field_5960; // noClip
    public double field_6014, field_6036, field_5969; // prevX, prevY, prevZ
    public double field_6038, field_5971, field_5989; // lastRenderX, lastRenderY, lastRenderZ
    public final class_5819 field_5974 = class_5819.method_43047(); // random
    public boolean field_5976, field_5992; // horizontalCollision, verticalCollision
    public float field_5982, field_6004; // prevYaw, prevPitch
    public boolean field_6007, field_6037; // velocityDirty, velocityModified
    public int field_6008; // timeUntilRegen
    public final class_2945 field_6011; // dataTracker
    public int field_6012; // age
    public float field_6017; // fallDistance
    private class_243 pos = class_243.field_1353;
    private class_2338 blockPos = class_2338.field_10980;
    private class_243 velocity = class_243.field_1353;
    private float yaw, pitch;
    private class_238 boundingBox = new class_238(0, 0, 0, 0, 0, 0);
    private class_4048 dimensions;
    private float standingEyeHeight;
    private class_4050 pose = class_4050.field_18076;
    private boolean onGround, sprinting, sneaking, invisible, glowing, noGravity, invulnerable, customNameVisible;
    private int fireTicks, air = 300;
    private float stepHeight;
    private class_243 movementMultiplier = class_243.field_1353;
    private class_2561 customName;
    private final Set<String> commandTags = new HashSet<>();
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;
    private class_1297.class_5529 removalReason;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.dimensions = type.method_18386();
        this.field_6011 = new class_2945(this);
        this.method_5693();
        this.method_5814(0, 0, 0);
        this.standingEyeHeight = eyeHeight(pose, dimensions);
    }

    // ---- identity, type, world

    @Override public int method_5628() { return id; }
    @Override public UUID method_5667() { return uuid; }
    /** For the client host: a client copy takes the id and UUID of the server's entity. */
    public void setId(int id) { this.id = id; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public String method_5845() { return uuid.toString(); }
    public class_1299<?> method_5864() { return type; }
    public class_1937 method_37908() { return world; }
    public void setWorld(class_1937 world) { this.world = world; }
    public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }
    public class_8109 method_48923() { return world.method_48963(); }
    public class_2945 method_5841() { return field_6011; }
    @Override public Map<AttachmentType<?>, Object> fabric_getAttachments() { return attachments; }
    @Override public boolean method_31746() { return removalReason == null || !removalReason.method_31486(); }

    // ---- names and command tags

    @Override public class_2561 method_5477() { return customName != null ? customName : type.method_5897(); }
    /**
     * Gives the plain name; Minecraft decorates it with the scoreboard team's prefix, suffix and
     * colour and adds a hover event and the UUID as insertion.
     */
    @Override public class_2561 method_5476() { return method_5477(); }
    @Override public boolean method_16914() { return customName != null; }
    public void method_5665(class_2561 name) { this.customName = name; }
    public void method_5880(boolean visible) { this.customNameVisible = visible; }
    public boolean method_5733() { return customNameVisible && customName != null; }
    @Override public void method_43496(class_2561 message) { }
    public Set<String> method_5752() { return commandTags; }
    public boolean method_5780(String tag) { return commandTags.size() < 1024 && commandTags.add(tag); }
    public boolean method_5738(String tag) { return commandTags.remove(tag); }
    /**
     * Never a team here, so method_5722 is false for every pair; Minecraft looks the entity up in
     * the world's scoreboard.
     */
    public class_270 method_5781() { return null; }
    public boolean method_5722(class_1297 other) { return method_5781() != null && method_5781() == other.method_5781(); }
    /**
     * False for every level here, 0 included; a plain entity in Minecraft has level 0 and so
     * passes a check for level 0.
     */
    public boolean method_5687(int level) { return false; }
    public boolean method_7325() { return false; }

    // ---- position, rotation, size

    public class_243 method_19538() { return pos; }
    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    @Override public class_2338 method_24515() { return blockPos; }
    public int method_31477() { return blockPos.method_10263(); }
    public int method_31478() { return blockPos.method_10264(); }
    public int method_31479() { return blockPos.method_10260(); }
    public class_1923 method_31476() { return new class_1923(blockPos); }
    public double method_23320() { return pos.field_1351 + standingEyeHeight; }
    public class_243 method_33571() { return new class_243(pos.field_1352, method_23320(), pos.field_1350); }
    public double method_23323(double heightScale) { return pos.field_1351 + dimensions.height * heightScale; }
    public class_243 method_30950(float tickDelta) {
        return new class_243(lerp(tickDelta, field_6014, pos.field_1352), lerp(tickDelta, field_6036, pos.field_1351), lerp(tickDelta, field_5969, pos.field_1350));
    }
    public class_243 method_5836(float tickDelta) { return method_30950(tickDelta).method_1031(0, standingEyeHeight, 0); }

    public void method_23327(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
        this.blockPos = class_2338.method_49637(x, y, z);
    }
    public void method_5814(double x, double y, double z) {
        method_23327(x, y, z);
        this.boundingBox = dimensions.method_30757(pos);
    }
    public void method_33574(class_243 p) { method_5814(p.field_1352, p.field_1351, p.field_1350); }
    public void method_22862() {
        field_6014 = field_6038 = pos.field_1352; field_6036 = field_5971 = pos.field_1351; field_5969 = field_5989 = pos.field_1350;
        field_5982 = yaw; field_6004 = pitch;
    }
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_36456(yaw); method_36457(pitch);
        method_5814(x, y, z);
        method_22862();
    }
    public void method_5641(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw % 360f); method_36457(Math.max(-90f, Math.min(90f, pitch)) % 360f);
        field_5982 = this.yaw; field_6004 = this.pitch;
    }
    public void method_24203(double x, double y, double z) { method_5808(x, y, z, yaw, pitch); }
    public void method_29495(class_243 p) { method_24203(p.field_1352, p.field_1351, p.field_1350); }
    public void method_5859(double x, double y, double z) { method_24203(x, y, z); }
    public void method_43391(double x, double y, double z) { }
    public void method_5759(double x, double y, double z, float yaw, float pitch, int steps, boolean interpolate) { method_5814(x, y, z); method_5710(yaw, pitch); }

    /** Same world: moves in place, the coordinates in flags relative; another world: a copy of this entity goes there and this one leaves. */
    public boolean method_48105(class_3218 dest, double x, double y, double z, Set<class_2709> flags, float yaw, float pitch) {
        if (dest == world) {
            // Pitch is not clamped here; Minecraft's entity teleport clamps it to -90..90 first.
            method_5808(flags.contains(class_2709.field_12400) ? method_23317() + x : x, flags.contains(class_2709.field_12398) ? method_23318() + y : y,
                    flags.contains(class_2709.field_12403) ? method_23321() + z : z, flags.contains(class_2709.field_12401) ? this.yaw + yaw : yaw,
                    flags.contains(class_2709.field_12397) ? this.pitch + pitch : pitch);
            return true;
        }
        class_1297 copy = type.method_5883(dest);
        if (copy == null) return false;
        copy.method_5651(method_5647(new class_2487()));
        copy.method_5808(x, y, z, yaw, pitch);
        copy.method_18799(velocity);
        method_5650(class_1297.class_5529.field_27002);
        dest.method_8649(copy);
        return true;
    }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { if (Float.isFinite(yaw)) this.yaw = yaw; }
    public void method_36457(float pitch) { if (Float.isFinite(pitch)) this.pitch = pitch; }
    public void method_5710(float yaw, float pitch) { method_36456(yaw % 360f); method_36457(pitch % 360f); }
    public float method_5695(float tickDelta) { return tickDelta == 1f ? pitch : field_6004 + (pitch - field_6004) * tickDelta; }
    public float method_5705(float tickDelta) { return tickDelta == 1f ? yaw : field_5982 + (yaw - field_5982) * tickDelta; }
    public float method_5791() { return 0f; }
    public void method_5847(float headYaw) { }
    public float method_43078() { return 0f; }
    public void method_5636(float bodyYaw) { }
    public class_243 method_5720() { return rotationVector(pitch, yaw); }
    public class_243 method_5828(float tickDelta) { return rotationVector(method_5695(tickDelta), method_5705(tickDelta)); }
    protected static class_243 rotationVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    @Override public class_238 method_5829() { return boundingBox; }
    public class_238 method_5830() { return boundingBox; }
    public float method_17681() { return dimensions.width; }
    public float method_17682() { return dimensions.height; }
    public class_4050 method_18376() { return pose; }
    /** Sets the pose; a new pose takes its own size (calculateDimensions). */
    public void method_18380(class_4050 pose) { if (this.pose == pose) return; this.pose = pose; method_18382(); }
    public class_4048 method_18377(class_4050 pose) { return type.method_18386(); }
    public float method_18381(class_4050 pose) { return eyeHeight(pose, method_18377(pose)); }
    public float method_5751() { return standingEyeHeight; }
    /** Eye height for a pose at the given size. */
    protected float eyeHeight(class_4050 pose, class_4048 dims) { return dims.height * 0.85f; }
    public void method_18382() {
        this.dimensions = method_18377(pose);
        this.standingEyeHeight = eyeHeight(pose, dimensions);
        this.boundingBox = dimensions.method_30757(pos);
    }
    public double method_5621() { return dimensions.height * 0.75; }
    public float method_49476() { return stepHeight; }
    public void method_49477(float stepHeight) { this.stepHeight = stepHeight; }

    public double method_5649(double x, double y, double z) { return pos.method_1028(x, y, z); }
    public double method_5707(class_243 p) { return pos.method_1025(p); }
    public double method_5858(class_1297 other) { return pos.method_1025(other.pos); }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }
    public boolean method_5640(double distance) {
        double d = (boundingBox.method_17939() + boundingBox.method_17940() + boundingBox.method_17941()) / 3.0 * 64.0;
        return distance < d * d;
    }

    // ---- velocity and movement

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 v) { this.velocity = v; }
    public void method_18800(double x, double y, double z) { this.velocity = new class_243(x, y, z); }
    public void method_5762(double x, double y, double z) { this.velocity = velocity.method_1031(x, y, z); this.field_6007 = true; }
    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * Moves as far as the blocks let it on each axis (climbing a step up to the step height), sets
     * the collisions and onGround, counts the fall and deals the fall damage on landing, stops the
     * velocity on each axis that collided, then lets the blocks it is in act on it.
     */
    public void method_5784(class_1313 type, class_243 movement) {
        if (field_5960 || world == null) { method_5814(pos.field_1352 + movement.field_1352, pos.field_1351 + movement.field_1351, pos.field_1350 + movement.field_1350); return; }
        if (movementMultiplier.method_1027() > 1.0E-7) {
            movement = movement.method_18805(movementMultiplier.field_1352, movementMultiplier.field_1351, movementMultiplier.field_1350);
            movementMultiplier = class_243.field_1353;
            velocity = class_243.field_1353;
        }
        // Unlike Minecraft's move, there is no piston push, no sneaking edge check, no step sounds
        // and no block speed multiplier (as on soul sand) applied afterwards.
        class_243 moved = adjustForCollisions(movement);
        if (moved.method_1027() > 1.0E-7) method_5814(pos.field_1352 + moved.field_1352, pos.field_1351 + moved.field_1351, pos.field_1350 + moved.field_1350);
        boolean hitX = Math.abs(movement.field_1352 - moved.field_1352) >= 1.0E-5, hitZ = Math.abs(movement.field_1350 - moved.field_1350) >= 1.0E-5;
        field_5976 = hitX || hitZ;
        field_5992 = movement.field_1351 != moved.field_1351;
        onGround = field_5992 && movement.field_1351 < 0;
        class_2338 landing = class_2338.method_49637(pos.field_1352, pos.field_1351 - 0.2, pos.field_1350);
        method_5623(moved.field_1351, onGround, world.method_8320(landing), landing);
        if (method_31481()) return;
        if (field_5976) velocity = new class_243(hitX ? 0 : velocity.field_1352, velocity.field_1351, hitZ ? 0 : velocity.field_1350);
        // Always zero here; Minecraft asks the block landed on (onEntityLand), which zeroes it for
        // most blocks but bounces on slime blocks and beds.
        if (field_5992) velocity = new class_243(velocity.field_1352, 0, velocity.field_1350);
        checkBlockCollision();
    }
    /** Counts a fall: on landing the fall distance deals its damage (handleFallDamage) and ends; in water it ends; a move down adds to it. */
    protected void method_5623(double heightDifference, boolean onGround, class_2680 state, class_2338 landedPosition) {
        if (onGround) {
            // Calls handleFallDamage with multiplier 1 directly; Minecraft lets the block landed
            // on decide (onLandedUpon), so a hay bale or a bed scales the damage.
            if (field_6017 > 0) method_5747(field_6017, 1f, method_48923().fall());
            field_6017 = 0;
        } else if (method_5799()) {
            field_6017 = 0;
        } else if (heightDifference < 0) {
            field_6017 -= (float) heightDifference;
        }
    }
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) { return false; }

    /** The movement, with the step up to the step height where a grounded entity runs into a block and stepping gets it further. */
    private class_243 adjustForCollisions(class_243 movement) {
        class_238 box = boundingBox;
        List<class_265> entities = world.method_20743(this, box.method_18804(movement));
        class_243 moved = movement.method_1027() == 0 ? movement : method_20736(this, movement, box, world, entities);
        boolean hitX = movement.field_1352 != moved.field_1352, hitY = movement.field_1351 != moved.field_1351, hitZ = movement.field_1350 != moved.field_1350;
        float step = method_49476();
        if (step > 0 && (onGround || hitY && movement.field_1351 < 0) && (hitX || hitZ)) {
            class_243 stepped = method_20736(this, new class_243(movement.field_1352, step, movement.field_1350), box, world, entities);
            class_243 up = method_20736(this, new class_243(0, step, 0), box.method_1012(movement.field_1352, 0, movement.field_1350), world, entities);
            if (up.field_1351 < step) {
                class_243 across = method_20736(this, new class_243(movement.field_1352, 0, movement.field_1350), box.method_997(up), world, entities).method_1019(up);
                if (across.method_37268() > stepped.method_37268()) stepped = across;
            }
            if (stepped.method_37268() > moved.method_37268())
                return stepped.method_1019(method_20736(this, new class_243(0, -stepped.field_1351 + movement.field_1351, 0), box.method_997(stepped), world, entities));
        }
        return moved;
    }

    /** The movement of the box cut short, axis by axis (y first, then the larger of x and z), by the given shapes and the blocks in its way. */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 entityBoundingBox, class_1937 world, List<class_265> collisions) {
        List<class_265> shapes = new ArrayList<>(collisions);
        // Only the shapes passed in and the block shapes; Minecraft also adds the world border's
        // shape when the moved box reaches it.
        for (class_265 shape : world.method_20812(entity, entityBoundingBox.method_18804(movement))) shapes.add(shape);
        if (shapes.isEmpty()) return movement;
        class_238 box = entityBoundingBox;
        double x = movement.field_1352, y = movement.field_1351, z = movement.field_1350;
        if (y != 0) { y = maxOffset(1, box, shapes, y); if (y != 0) box = box.method_989(0, y, 0); }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0) { z = maxOffset(2, box, shapes, z); if (z != 0) box = box.method_989(0, 0, z); }
        if (x != 0) { x = maxOffset(0, box, shapes, x); if (!zFirst && x != 0) box = box.method_989(x, 0, 0); }
        if (!zFirst && z != 0) z = maxOffset(2, box, shapes, z);
        return new class_243(x, y, z);
    }

    /** How far the box can move along the axis (0 x, 1 y, 2 z), up to d, before it meets a shape that overlaps it on the other two axes. */
    private static double maxOffset(int axis, class_238 box, List<class_265> shapes, double d) {
        for (class_265 shape : shapes)
            for (class_238 b : shape.method_1090()) {
                boolean overlaps = true;
                for (int a = 0; a < 3 && overlaps; a++)
                    if (a != axis) overlaps = max(b, a) > min(box, a) + 1.0E-7 && min(b, a) < max(box, a) - 1.0E-7;
                if (!overlaps) continue;
                if (d > 0 && min(b, axis) >= max(box, axis) - 1.0E-7) d = Math.min(d, min(b, axis) - max(box, axis));
                else if (d < 0 && max(b, axis) <= min(box, axis) + 1.0E-7) d = Math.max(d, max(b, axis) - min(box, axis));
            }
        return Math.abs(d) < 1.0E-7 ? 0 : d;
    }
    private static double min(class_238 b, int axis) { return axis == 0 ? b.field_1323 : axis == 1 ? b.field_1322 : b.field_1321; }
    private static double max(class_238 b, int axis) { return axis == 0 ? b.field_1320 : axis == 1 ? b.field_1325 : b.field_1324; }

    /** Each block the box is in acts on this entity (its onEntityCollision). */
    private void checkBlockCollision() {
        class_238 b = boundingBox;
        int x0 = (int) Math.floor(b.field_1323 + 1.0E-7), y0 = (int) Math.floor(b.field_1322 + 1.0E-7), z0 = (int) Math.floor(b.field_1321 + 1.0E-7);
        int x1 = (int) Math.floor(b.field_1320 - 1.0E-7), y1 = (int) Math.floor(b.field_1325 - 1.0E-7), z1 = (int) Math.floor(b.field_1324 - 1.0E-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    class_2338 at = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(at);
                    if (!state.method_26215()) state.method_26204().method_9548(state, world, at, this);
                    if (method_31481()) return;
                }
    }

    /** Slows the next move by the multiplier (as a cobweb does) and ends the fall. */
    public void method_5844(class_2680 state, class_243 multiplier) { this.field_6017 = 0; this.movementMultiplier = multiplier; }
    public void method_5697(class_1297 other) {
        if (other.method_5794(this) || other.field_5960 || field_5960) return;
        double dx = other.method_23317() - method_23317(), dz = other.method_23321() - method_23321();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        // Here the push is the offset times min(1, 1/√f) / f × 0.05, with f the larger axis
        // distance; Minecraft divides by √f instead of f. For dx 4, dz 0 that gives 0.025 here and
        // 0.05 in Minecraft. Also, here an entity riding something is not pushed, where Minecraft
        // skips an entity that carries passengers.
        double s = Math.min(1.0, 1.0 / Math.sqrt(d)) / d * 0.05;
        if (!method_5765() && method_5810()) method_5762(-dx * s, 0, -dz * s);
        if (!other.method_5765() && other.method_5810()) other.method_5762(dx * s, 0, dz * s);
    }
    public boolean method_5810() { return false; }
    public boolean method_30948() { return false; }
    public boolean method_5863() { return false; }
    public boolean method_5732() { return true; }
    public boolean method_49108() { return method_5863() || method_5810(); }
    public boolean method_5787() { return world != null && !world.field_9236; }
    public boolean method_5675() { return true; }
    public boolean method_36971(class_1937 world, class_2338 pos) { return true; }

    // ---- flags

    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * Reads the sneaking flag; Minecraft answers from the pose, true only while it is crouching.
     */
    public boolean method_18276() { return sneaking; }
    public boolean method_5767() { return invisible; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    public void method_5834(boolean glowing) { this.glowing = glowing; }
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Damage from a creative-mode player (isSourceCreativePlayer) does not get through
     * invulnerability here as it does in Minecraft; only the tag and the two types named do.
     */
    public boolean method_5679(class_1282 source) {
        return removalReason != null || invulnerable && !source.method_48789(class_8103.field_42242)
                && !source.method_49708(class_8111.field_42347) && !source.method_49708(class_8111.field_44869);
    }
    public int method_20802() { return fireTicks; }
    public void method_20803(int ticks) { this.fireTicks = ticks; }
    public void method_5639(int seconds) { if (fireTicks < seconds * 20) fireTicks = seconds * 20; }
    public void method_5646() { fireTicks = 0; }
    public boolean method_5809() { return fireTicks > 0 && !method_5753(); }
    /** Whether the flames are drawn over it: burning and not a spectator. */
    public boolean method_5862() { return method_5809() && !method_7325(); }
    public boolean method_5753() { return type.isFireImmune(); }
    public int method_5669() { return air; }
    public void method_5855(int air) { this.air = air; }
    public int method_5748() { return 300; }
    /**
     * Here only the fluid at the block position counts, also for lava below; Minecraft sets these
     * from the fluids overlapping the whole box each tick.
     */
    public boolean method_5799() { return fluidAt(blockPos, class_3486.field_15517); }
    public boolean method_5869() { return fluidAt(class_2338.method_49637(pos.field_1352, method_23320(), pos.field_1350), class_3486.field_15517); }
    public boolean method_5777(class_6862<class_3611> fluidTag) { return fluidAt(class_2338.method_49637(pos.field_1352, method_23320(), pos.field_1350), fluidTag); }
    public boolean method_5771() { return fluidAt(blockPos, class_3486.field_15518); }
    public boolean method_5721() { return method_5799() || world != null && world.method_8520(blockPos); }
    public boolean method_5637() { return method_5721(); }
    public boolean method_5757() {
        if (field_5960 || world == null) return false;
        return world.method_8320(class_2338.method_49637(pos.field_1352, method_23320(), pos.field_1350)).method_51366();
    }
    private boolean fluidAt(class_2338 at, class_6862<class_3611> tag) { return world != null && world.method_8316(at).method_15767(tag); }

    // ---- passengers and vehicle

    public List<class_1297> method_5685() { return Collections.unmodifiableList(passengers); }
    public boolean method_5782() { return !passengers.isEmpty(); }
    public class_1297 method_31483() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean method_5626(class_1297 e) { return passengers.contains(e); }
    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }
    public class_1309 method_5642() { return null; }
    public class_1297 method_5668() { class_1297 e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean method_5794(class_1297 e) { return method_5668() == e.method_5668(); }
    protected boolean method_5818(class_1297 passenger) { return passengers.isEmpty(); }
    protected void method_5627(class_1297 passenger) { passengers.add(passenger); }
    protected void removePassenger(class_1297 passenger) { passengers.remove(passenger); }
    public boolean method_5804(class_1297 v) {
        if (v == this || v.method_5794(this) && v.method_5668() == this || !v.method_5818(this)) return false;
        if (vehicle != null) method_5848();
        vehicle = v;
        v.method_5627(this);
        return true;
    }
    public void method_5848() {
        if (vehicle == null) return;
        class_1297 v = vehicle;
        vehicle = null;
        v.removePassenger(this);
    }
    public void method_5772() { for (class_1297 p : new ArrayList<>(passengers)) p.method_5848(); }
    protected void method_5865(class_1297 passenger, class_1297.class_4738 positionUpdater) {
        if (method_5626(passenger)) positionUpdater.accept(passenger, method_23317(), method_23318() + method_5621(), method_23321());
    }

    // ---- tick, damage, removal

    public void method_5773() { method_5670(); }
    public void method_5670() {
        method_22862();
        field_6012++;
        // Only counts the fire down; Minecraft also deals fire damage every 20 ticks while
        // burning, counts a fire-immune entity down faster and puts the fire out in water.
        if (fireTicks > 0) fireTicks--;
        if (vehicle != null) vehicle.method_5865(this, class_1297::method_5814);
        if (world != null && !world.field_9236 && pos.field_1351 < world.method_31607() - 64) tickInVoid();
    }
    /** Below the world: a plain entity goes; a living one takes out_of_world damage. */
    protected void tickInVoid() { method_31472(); }
    public void method_5982() { }
    public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source)) return false;
        field_6037 = true;
        return false;
    }
    public void method_48922(class_1282 source) { }
    public void method_5723(class_1309 attacker, class_1297 target) { }
    public void method_5711(byte status) { }
    public void method_5768() { method_5650(class_1297.class_5529.field_26998); }
    public void method_31472() { method_5650(class_1297.class_5529.field_26999); }
    public void method_5650(class_1297.class_5529 reason) {
        if (removalReason == null) removalReason = reason;
        // Here the reason given decides, and the entity's own and its passengers' rides end only
        // when it destroys; in Minecraft the stored reason decides the entity's own ride, and its
        // passengers always dismount.
        if (reason.method_31486()) { method_5848(); method_5772(); }
    }
    public boolean method_31481() { return removalReason != null; }
    /** No longer removed (unsetRemoved), as a player that changed world. */
    protected void method_31482() { removalReason = null; }
    public class_1297.class_5529 method_35049() { return removalReason; }
    public boolean method_5805() { return !method_31481(); }
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }
    /** Use at a point on the entity (interactAt); only armor stands take it in the game. */
    public class_1269 method_5664(class_1657 player, class_243 hitPos, class_1268 hand) { return class_1269.field_5811; }
    public Iterable<class_1799> method_5661() { return List.of(); }
    public void method_5673(class_1304 slot, class_1799 stack) { }
    public class_1542 method_5775(class_1799 stack) {
        if (stack.method_7960() || world == null || world.field_9236) return null;
        class_1542 item = new class_1542(world, method_23317(), method_23318(), method_23321(), stack);
        item.method_6988();
        world.method_8649(item);
        return item;
    }
    public void method_5674(class_2940<?> data) { }
    protected void method_5693() { }
    public class_2596<class_2602> method_18002() { return new class_2604(this); }
    protected void method_5712(class_2338 pos, class_2680 state) { }
    public class_3419 method_5634() { return class_3419.field_15254; }
    /**
     * Plays for every entity; Minecraft skips a silent one.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (world != null) world.method_43128(null, method_23317(), method_23318(), method_23321(), sound, method_5634(), volume, pitch);
    }

    // ---- NBT

    public class_2487 method_5647(class_2487 nbt) {
        // Minecraft saves position and motion as double lists under Pos and Motion and the angles
        // under Rotation, Fire and Air as shorts, CustomName as text JSON, and writes the
        // passengers as well.
        nbt.method_10549("PosX", pos.field_1352); nbt.method_10549("PosY", pos.field_1351); nbt.method_10549("PosZ", pos.field_1350);
        nbt.method_10549("MotionX", velocity.field_1352); nbt.method_10549("MotionY", velocity.field_1351); nbt.method_10549("MotionZ", velocity.field_1350);
        nbt.method_10548("Yaw", yaw); nbt.method_10548("Pitch", pitch);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10569("Fire", fireTicks);
        nbt.method_10569("Air", air);
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_25927("UUID", uuid);
        if (customName != null) nbt.method_10582("CustomName", customName.getString());
        if (customNameVisible) nbt.method_10556("CustomNameVisible", true);
        if (glowing) nbt.method_10556("Glowing", true);
        if (noGravity) nbt.method_10556("NoGravity", true);
        if (invisible) nbt.method_10556("Invisible", true);
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String t : commandTags) tags.add(class_2519.method_23256(t));
            nbt.method_10566("Tags", tags);
        }
        method_5652(nbt);
        AttachmentTarget.writeAttachmentsToNbt(this, nbt);
        return nbt;
    }
    public void method_5651(class_2487 nbt) {
        method_5808(nbt.method_10574("PosX"), nbt.method_10574("PosY"), nbt.method_10574("PosZ"), nbt.method_10583("Yaw"), nbt.method_10583("Pitch"));
        velocity = new class_243(nbt.method_10574("MotionX"), nbt.method_10574("MotionY"), nbt.method_10574("MotionZ"));
        field_6017 = nbt.method_10583("FallDistance");
        fireTicks = nbt.method_10550("Fire");
        if (nbt.method_10545("Air")) air = nbt.method_10550("Air");
        onGround = nbt.method_10577("OnGround");
        invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_25928("UUID")) uuid = nbt.method_25926("UUID");
        customName = nbt.method_10545("CustomName") ? class_2561.method_43470(nbt.method_10558("CustomName")) : null;
        customNameVisible = nbt.method_10577("CustomNameVisible");
        glowing = nbt.method_10577("Glowing");
        noGravity = nbt.method_10577("NoGravity");
        invisible = nbt.method_10577("Invisible");
        commandTags.clear();
        class_2499 tags = nbt.method_10554("Tags", 8);
        for (int i = 0; i < tags.size(); i++) commandTags.add(tags.method_10608(i));
        method_5749(nbt);
        AttachmentTarget.readAttachmentsFromNbt(this, nbt);
    }
    /** Writes the entity with its type id, as a saved entity; false for a passenger or a removed entity. */
    public boolean method_5662(class_2487 nbt) {
        // Any removed entity is refused here; Minecraft still saves one whose removal reason
        // allows saving, as on chunk unload, and refuses a type that cannot be saved.
        if (method_31481() || vehicle != null) return false;
        class_2960 id = class_7923.field_41177.method_10221(type);
        if (id != null) nbt.method_10582("id", id.toString());
        method_5647(nbt);
        return true;
    }
    protected void method_5652(class_2487 nbt) { }
    protected void method_5749(class_2487 nbt) { }

    protected static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + id + ", x=" + method_23317() + ", y=" + method_23318() + ", z=" + method_23321() + "]";
    }

    public interface class_4738 {
        void accept(class_1297 entity, double x, double y, double z);
    }

    public enum class_5529 {
        /**
         * Each reason carries only whether it destroys the entity; Minecraft's removal reasons
         * also carry whether the entity is saved.
         */
        field_26998(true), field_26999(true), field_27000(false), field_27001(false), field_27002(false);
        private final boolean destroy;
        class_5529(boolean destroy) { this.destroy = destroy; }
        public boolean method_31486() { return destroy; }
    }
}
