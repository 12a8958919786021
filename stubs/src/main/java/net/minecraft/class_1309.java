// Stand-in for Minecraft's LivingEntity (net.minecraft.entity.LivingEntity), for the build and the start example: health, attributes, effects, damage and death, equipment; draws nothing.
package net.minecraft;

import java.util.*;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/**
 * Runs the entity's life on its own fields, with no synced data: health is kept between zero and
 * the max-health attribute, status effects sit in an insertion-ordered map, and the six equipment
 * slots sit in an enum map. Each world tick, method_5670 ticks status effects and swaps equipment
 * modifiers on the server side, then runs the brain. method_5773 then runs item use and the hand
 * swing, and then method_6007, which runs the AI and method_6091's travel. Damage goes through
 * method_5643 into applyDamage, which charges armor, then absorption, then health, and a lethal
 * hit ends in method_6078's loot drop.
 */
public abstract class class_1309 extends class_1297 implements class_8152 {
    public int field_6210; // bodyTrackingIncrements
    public float field_6212, field_6250; // sidewaysSpeed, forwardSpeed
    public int field_6213; // deathTime
    public double field_6224, field_6245, field_6263; // serverX, serverY, serverZ
    public int field_6235, field_6254; // hurtTime, maxHurtTime
    public float field_6241, field_6259; // headYaw, prevHeadYaw
    public float field_6283, field_6220; // bodyYaw, prevBodyYaw
    public boolean field_6252; // handSwinging
    public int field_6279; // handSwingTicks
    public class_1268 field_6266; // preferredHand
    public float field_6253; // lastDamageTaken
    public int field_6278; // despawnCounter
    public final class_8080 field_42108 = new class_8080(); // limbAnimator

    private final class_5131 attributes;
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    private final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;
    private float absorption;
    private boolean dead;
    protected boolean field_6282; // jumping
    private float movementSpeed;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1309 attacking;
    private int lastAttackTime;
    private class_1282 lastDamageSource;
    private long lastDamageTime;
    private class_1799 activeItem = class_1799.field_8037;
    private class_1268 activeHand = class_1268.field_5808;
    private int itemUseTimeLeft;
    private class_4095<?> brain;
    private final EnumMap<class_1304, class_1799> syncedEquipment = new EnumMap<>(class_1304.class);

    public class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        this.attributes = new class_5131(class_5132.of(type), this::onAttributeUpdated);
        this.health = method_6063();
        this.field_6283 = this.field_6241 = method_36454();
        method_49477(0.6f);
    }

    public static class_5132.class_5133 method_26827() {
        return new class_5132.class_5133().method_26867(class_5134.field_23716).method_26867(class_5134.field_23718)
                .method_26867(class_5134.field_23719).method_26867(class_5134.field_23724).method_26867(class_5134.field_23725);
    }

    // ---- attributes and health

    public class_5131 method_6127() { return attributes; }
    public class_1324 method_5996(class_1320 attribute) { return attributes.method_26842(attribute); }
    public double method_26825(class_1320 attribute) { return attributes.method_26852(attribute); }
    private void onAttributeUpdated(class_1324 inst) {
        if (inst.getAttribute() == class_5134.field_23716 && health > method_6063()) health = method_6063();
    }
    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0f, Math.min(method_6063(), health)); }
    public float method_6063() { return (float) method_26825(class_5134.field_23716); }
    public void method_6025(float amount) { if (health > 0) method_6033(health + amount); }
    public float method_6067() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0f, amount); }
    public int method_6096() { return (int) Math.floor(method_26825(class_5134.field_23724)); }
    public boolean method_29504() { return health <= 0f; }
    @Override public boolean method_5805() { return !method_31481() && health > 0f; }
    public class_1310 method_6046() { return class_1310.DEFAULT; }
    public boolean method_6109() { return false; }
    public class_5819 method_6051() { return field_5974; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_4095<?> method_18868() { if (brain == null) brain = new class_4095(); return brain; }

    // ---- status effects

    public Collection<class_1293> method_6026() { return effects.values(); }
    public boolean method_6059(class_1291 effect) { return effects.containsKey(effect); }
    public class_1293 method_6112(class_1291 effect) { return effects.get(effect); }
    /**
     * Always true here; in Minecraft an undead entity refuses regeneration and poison, so in this
     * stub those effects land on undead mobs too.
     */
    public boolean method_6049(class_1293 effect) { return true; }
    public boolean method_6092(class_1293 effect) { return method_37222(effect, null); }
    public boolean method_37222(class_1293 effect, class_1297 source) {
        if (!method_6049(effect)) return false;
        class_1293 old = effects.get(effect.method_5579());
        if (old == null) {
            effects.put(effect.method_5579(), effect);
            effect.method_5579().onApplied(this, attributes, effect.method_5578());
            return true;
        }
        int oldAmplifier = old.method_5578();
        if (!old.upgrade(effect)) return false;
        old.method_5579().onRemoved(this, attributes, oldAmplifier);
        old.method_5579().onApplied(this, attributes, old.method_5578());
        return true;
    }
    public boolean method_6016(class_1291 effect) {
        class_1293 old = effects.remove(effect);
        if (old == null) return false;
        effect.onRemoved(this, attributes, old.method_5578());
        return true;
    }
    public boolean method_6086() { return true; }
    private void tickStatusEffects() {
        for (class_1291 type : new ArrayList<>(effects.keySet())) {
            class_1293 inst = effects.get(type);
            if (inst != null && !inst.update(this) && effects.get(type) == inst) method_6016(type);
        }
    }

    // ---- equipment and hands

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    @Override public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_5998(class_1268 hand) { return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171); }
    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    @Override public Iterable<class_1799> method_5661() {
        return List.of(method_6118(class_1304.field_6166), method_6118(class_1304.field_6172), method_6118(class_1304.field_6174), method_6118(class_1304.field_6169));
    }
    public class_1306 method_6068() { return class_1306.field_6183; }

    public void method_6104(class_1268 hand) { method_23667(hand, false); }
    public void method_23667(class_1268 hand, boolean fromServerPlayer) {
        // Unlike Minecraft, starting a swing here sends no animation packet from the server, so
        // clients are not told of it.
        if (!field_6252 || field_6279 >= method_6028() / 2 || field_6279 < 0) {
            field_6279 = -1;
            field_6252 = true;
            field_6266 = hand;
        }
    }

    /** Ticks a swing of the hand takes (getHandSwingDuration): longer under mining fatigue. */
    private int method_6028() {
        // Only mining fatigue counts here, while Minecraft also shortens the swing under haste;
        // fatigue at amplifier 0 gives 6 + 1 × 2 = 8 ticks.
        class_1293 fatigue = method_6112(class_1294.field_5901);
        return fatigue != null ? 6 + (1 + fatigue.method_5578()) * 2 : 6;
    }

    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_6115()) return;
        activeItem = stack;
        activeHand = hand;
        itemUseTimeLeft = stack.method_7909().method_7881(stack);
    }
    public class_1799 method_6030() { return activeItem; }
    public boolean method_6115() { return !activeItem.method_7960(); }
    public void method_6021() { activeItem = class_1799.field_8037; itemUseTimeLeft = 0; }
    public void method_6075() {
        if (method_6115()) activeItem.method_7909().method_7840(activeItem, method_37908(), this, itemUseTimeLeft);
        method_6021();
    }
    public boolean method_6039() { return false; }
    private void tickActiveItemStack() {
        if (!method_6115()) return;
        // The hand's stack may be a new one of the same item (as the server's slot update brings it): the use goes on with it.
        if (!method_5998(activeHand).method_31574(activeItem.method_7909())) { method_6021(); return; }
        activeItem = method_5998(activeHand);
        activeItem.method_7909().method_7852(method_37908(), this, activeItem, itemUseTimeLeft);
        if (--itemUseTimeLeft <= 0) {
            class_1799 result = activeItem.method_7909().method_7861(activeItem, method_37908(), this);
            method_6122(activeHand, result);
            method_6021();
        }
    }

    /** Swaps the attribute modifiers of items that changed slot since the last tick. */
    private void updateEquipmentModifiers() {
        for (class_1304 slot : class_1304.values()) {
            class_1799 old = syncedEquipment.getOrDefault(slot, class_1799.field_8037), now = method_6118(slot);
            if (old == now) continue;
            if (!old.method_7960()) old.method_7926(slot).forEach((attr, mod) -> {
                class_1324 inst = method_5996(attr);
                if (inst != null) inst.method_6200(mod.method_6189());
            });
            if (!now.method_7960()) now.method_7926(slot).forEach((attr, mod) -> {
                class_1324 inst = method_5996(attr);
                if (inst != null && !inst.hasModifier(mod)) inst.method_26835(mod);
            });
            syncedEquipment.put(slot, now);
        }
    }

    // ---- rotation

    @Override public float method_5791() { return field_6241; }
    @Override public void method_5847(float headYaw) { this.field_6241 = headYaw; }
    @Override public float method_43078() { return field_6283; }
    @Override public void method_5636(float bodyYaw) { this.field_6283 = bodyYaw; }
    @Override protected float eyeHeight(class_4050 pose, class_4048 dims) { return method_18394(pose, dims); }
    protected float method_18394(class_4050 pose, class_4048 dims) { return dims.height * 0.85f; }

    // ---- combat

    public class_1309 method_6065() { return attacker; }
    public void setAttacker(class_1309 attacker) { this.attacker = attacker; this.lastAttackedTime = field_6012; }
    public int method_6117() { return lastAttackedTime; }
    public class_1309 method_6052() { return attacking; }
    public int method_6083() { return lastAttackTime; }
    public void method_6114(class_1297 target) {
        if (target instanceof class_1309 l) attacking = l;
        lastAttackTime = field_6012;
    }
    public class_1309 method_6124() { return attacker != null && attacker.method_5805() ? attacker : null; }
    public class_1282 method_6081() {
        return lastDamageSource != null && method_37908().method_8510() - lastDamageTime <= 40L ? lastDamageSource : null;
    }
    public boolean method_18395(class_1309 target) { return target.method_33190(); }
    public boolean method_33190() { return true; }
    public boolean method_6057(class_1297 other) {
        if (other.method_37908() != method_37908()) return false;
        class_243 from = method_33571(), to = other.method_33571();
        if (from.method_1025(to) > 128.0 * 128.0) return false;
        return method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    @Override public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source) || method_37908().field_9236 || method_29504()) return false;
        if (source.method_48789(class_8103.field_42246) && method_6059(class_1294.field_5918)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Unlike Minecraft, nothing here lets a raised shield block the hit or lets a worn helmet
        // soften damage from falling blocks.
        field_6278 = 0;
        boolean fresh = true;
        if (field_6008 > 10 && !source.method_48789(class_8103.field_42969)) {
            if (amount <= field_6253) return false;
            applyDamage(source, amount - field_6253);
            field_6253 = amount;
            fresh = false;
        } else {
            field_6253 = amount;
            field_6008 = 20;
            applyDamage(source, amount);
            field_6254 = field_6235 = 10;
        }
        class_1297 by = source.method_5529();
        if (by instanceof class_1309 l && l != this) setAttacker(l);
        if (fresh) {
            method_37908().method_48760(this, source);
            class_1297 pusher = source.method_5526() != null ? source.method_5526() : by;
            if (pusher != null && pusher != this) {
                double dx = pusher.method_23317() - method_23317(), dz = pusher.method_23321() - method_23321();
                if (dx * dx + dz * dz > 1.0E-8) {
                    method_6005(0.4, dx, dz);
                    method_48761(dx, dz);
                }
            }
        }
        lastDamageSource = source;
        lastDamageTime = method_37908().method_8510();
        if (method_29504()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) return false;
            if (!method_6095(source)) method_6078(source);
        } else if (fresh) {
            method_6013(source);
        }
        return true;
    }

    /** Armor (applyArmorToDamage), then effects (modifyAppliedDamage), then absorption, then health take the damage. */
    protected void applyDamage(class_1282 source, float amount) {
        if (method_5679(source)) return;
        amount = method_6132(source, amount);
        amount = method_6036(source, amount);
        float rest = Math.max(amount - absorption, 0f);
        setAbsorptionAmount(absorption - (amount - rest));
        if (rest != 0f) method_6033(health - rest);
    }

    /** What the armour lets through (applyArmorToDamage). */
    protected float method_6132(class_1282 source, float amount) {
        // Armor only lowers the damage here; Minecraft also wears the armor pieces down by the
        // hit.
        if (!source.method_48789(class_8103.field_42241) && !source.method_49708(class_8111.field_42347) && !source.method_49708(class_8111.field_44869))
            amount = class_1280.method_5496(amount, method_6096(), (float) method_26825(class_5134.field_23725));
        return amount;
    }

    /** Damage after effects and enchantments (modifyAppliedDamage); this stand-in has no resistance effect nor protection, so it stays. */
    protected float method_6036(class_1282 source, float amount) {
        if (source.method_48789(class_8103.field_42243)) return amount;
        return Math.max(amount, 0f);
    }

    /** The totem of undying saving the entity from a lethal hit (tryUseTotem); this stand-in has no totem item, so none saves it. */
    private boolean method_6095(class_1282 source) {
        return false;
    }

    /** Tilts a player's view away from the hit (tiltScreen); the client player's part. */
    public void method_48761(double deltaX, double deltaZ) { }

    /** The hurt sound (playHurtSound). */
    protected void method_6013(class_1282 source) {
        class_3414 hurt = method_6011(source);
        if (hurt != null) method_5783(hurt, 1f, method_6017());
    }

    public void method_6005(double strength, double x, double z) {
        strength *= 1.0 - method_26825(class_5134.field_23718);
        if (strength <= 0) return;
        field_6007 = true;
        class_243 v = method_18798();
        class_243 d = new class_243(x, 0, z).method_1029().method_1021(strength);
        method_18800(v.field_1352 / 2.0 - d.field_1352, method_24828() ? Math.min(0.4, v.field_1351 / 2.0 + strength) : v.field_1351, v.field_1350 / 2.0 - d.field_1350);
    }

    @Override public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) {
        // Unlike Minecraft, jump boost does not shorten the fall here; a 5-block fall at
        // multiplier 1 gives ceil(2) = 2 damage.
        int damage = (int) Math.ceil((fallDistance - 3f) * damageMultiplier);
        if (damage <= 0) return false;
        method_5643(source, damage);
        return true;
    }

    @Override protected void tickInVoid() { method_5643(method_48923().outOfWorld(), 4f); }
    @Override public void method_5768() { method_5643(method_48923().genericKill(), Float.MAX_VALUE); }

    public void method_6078(class_1282 source) {
        if (method_31481() || dead) return;
        dead = true;
        if (!method_37908().field_9236) method_16080(source);
        method_37908().method_8421(this, (byte) 3);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }
    /** What the entity leaves (drop): its loot, then its inventory. */
    protected void method_16080(class_1282 source) {
        // The player flag is taken from the source's attacker here, not from a recent player hit.
        // Unlike Minecraft, the doMobLoot game rule is not read, and no equipment or experience
        // drops.
        if (method_27071()) method_16077(source, source.method_5529() instanceof class_1657);
        method_16078();
    }
    /** Drops the entity's inventory (dropInventory); a plain living entity has none. */
    protected void method_16078() { }
    protected boolean method_27071() { return true; }
    /** dropLoot: rolls the type's loot table (entities/<type id>) with this entity and the source, and drops what it gives. */
    protected void method_16077(class_1282 source, boolean causedByPlayer) {
        if (method_5682() == null) return;
        class_2960 type = class_7923.field_41177.method_10221(method_5864());
        method_5682().getLootManager().getLootTable(new class_2960(type.method_12836(), "entities/" + type.method_12832()))
                .generateLoot(new class_47(method_37908().method_8409(), Map.of(class_181.field_1226, this, class_181.field_1231, source)), this::method_5775);
    }
    public int method_6110() { return 0; }
    protected void method_6108() {
        field_6213++;
        if (field_6213 >= 20 && !method_37908().field_9236 && !method_31481()) {
            method_37908().method_8421(this, (byte) 60);
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    /** On the client: status 60 (the death animation ended) brings the death particles. */
    @Override public void method_5711(byte status) {
        if (status == 60) method_36549();
        else super.method_5711(status);
    }
    /** Twenty puffs of poof over the body. */
    public void method_36549() {
        for (int i = 0; i < 20; i++) {
            double dx = field_5974.method_43059() * 0.02, dy = field_5974.method_43059() * 0.02, dz = field_5974.method_43059() * 0.02;
            method_37908().method_8406(class_2398.field_11203, method_23317() + method_17681() * (2 * field_5974.method_43058() - 1) - dx * 10,
                    method_23318() + method_17682() * field_5974.method_43058() - dy * 10, method_23321() + method_17681() * (2 * field_5974.method_43058() - 1) - dz * 10, dx, dy, dz);
        }
    }

    // ---- sounds

    protected class_3414 method_6011(class_1282 source) { return null; }
    protected class_3414 method_6002() { return null; }
    public float method_6017() { return (field_5974.method_43057() - field_5974.method_43057()) * 0.2f + (method_6109() ? 1.5f : 1.0f); }

    // ---- movement flags

    protected boolean method_6062() { return method_29504(); }
    private static final UUID SPRINTING_SPEED_BOOST_ID = UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");
    /** Sprinting (setSprinting) adds 30% to the movement speed while it lasts. */
    @Override public void method_5728(boolean sprinting) {
        super.method_5728(sprinting);
        class_1324 speed = method_5996(class_5134.field_23719);
        if (speed == null) return;
        speed.method_6200(SPRINTING_SPEED_BOOST_ID);
        if (sprinting) speed.method_26835(new class_1322(SPRINTING_SPEED_BOOST_ID, "Sprinting speed boost", 0.3, class_1322.class_1323.field_6331));
    }
    public boolean method_6101() { return false; }
    public boolean method_6094() { return false; }
    public void method_6100(boolean jumping) { this.field_6282 = jumping; }
    /** The jump (jump): upward velocity, more with jump boost, and a push forward when sprinting. */
    protected void method_6043() {
        class_1293 boost = method_6112(class_1294.field_5913);
        class_243 v = method_18798();
        // The fixed 0.42 ignores the block's jump-velocity multiplier that Minecraft applies, as
        // on honey; jump boost at amplifier 1 adds 0.1 × 2 = 0.2, for 0.62.
        method_18800(v.field_1352, 0.42 + (boost != null ? 0.1 * (boost.method_5578() + 1) : 0.0), v.field_1350);
        if (method_5624()) {
            double yaw = Math.toRadians(method_36454());
            method_18799(method_18798().method_1031(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
        field_6007 = true;
    }
    @Override public boolean method_5810() { return method_5805() && !method_7325() && !method_6101(); }
    @Override public boolean method_5863() { return !method_31481(); }
    protected void method_6087(class_1297 other) { other.method_5697(this); }
    protected void method_6070() {
        // Only pushing here; Minecraft also hurts an entity that is crowded past the
        // maxEntityCramming game rule.
        for (class_1297 e : method_37908().method_8333(this, method_5829(), x -> x.method_5810() && !x.method_5794(this))) method_6087(e);
    }
    public void method_29242(boolean flutter) {
        double dx = method_23317() - field_6014, dz = method_23321() - field_5969;
        field_42108.method_48568((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4.0, 1.0), 0.4f);
    }

    // ---- tick

    @Override public void method_5670() {
        super.method_5670();
        field_6220 = field_6283;
        field_6259 = field_6241;
        if (method_29504()) method_6108();
        if (field_6235 > 0) field_6235--;
        if (field_6008 > 0) field_6008--;
        if (!method_37908().field_9236) { tickStatusEffects(); updateEquipmentModifiers(); }
        if (brain != null) brain.tick();
    }

    @Override public void method_5773() {
        super.method_5773();
        tickActiveItemStack();
        if (field_6252 && ++field_6279 >= method_6028()) { field_6279 = 0; field_6252 = false; }
        if (!method_31481()) method_6007();
    }

    public void method_6007() {
        if (method_6062()) { field_6282 = false; field_6250 = field_6212 = 0f; }
        else if (canMoveVoluntarily()) tickNewAi();
        // There is no jump cooldown here, unlike Minecraft's ten ticks between jumps, so an entity
        // that keeps jumping on the ground jumps on each such tick.
        if (field_6282 && method_24828()) method_6043();
        class_243 input = new class_243(field_6212, 0, field_6250);
        if (method_5642() instanceof class_1657 rider && method_5805()) {
            method_49481(rider, input);
            input = method_49482(rider, input);
        }
        method_6091(input);
        method_29242(false);
        if (!method_37908().field_9236) method_6070();
    }
    protected void tickNewAi() { }
    /** Whether this side runs the entity's own steering (AI or input): the server's, as in the game. */
    protected boolean canMoveVoluntarily() { return !method_37908().field_9236; }

    /** The speed the input moves this entity at on the ground (a mob's move control sets it). */
    public float method_6029() { return movementSpeed; }
    public void method_6125(float movementSpeed) { this.movementSpeed = movementSpeed; }

    /**
     * As the game's travel on land: the input (sideways, up, forward) turned by the yaw and scaled
     * by the speed adds to the velocity, the entity moves by it through the blocks, then gravity
     * (slow falling's when it has it) and the drag of ground or air act on the velocity.
     */
    public void method_6091(class_243 movementInput) {
        // Slipperiness is fixed at 0.6 whatever block is underfoot, and there is no water, lava or
        // gliding branch, unlike Minecraft. With 0.6 the ground friction is 0.546 and the speed
        // factor is 0.21600002 / 0.216, about 1, so a movement speed of 0.1 adds about 0.1 per
        // tick.
        float slipperiness = 0.6f;
        float friction = method_24828() ? slipperiness * 0.91f : 0.91f;
        float speed = method_24828() ? method_6029() * (0.21600002f / (slipperiness * slipperiness * slipperiness)) : method_5624() ? 0.026f : 0.02f;
        double d = movementInput.method_1027();
        if (d >= 1.0E-7) {
            class_243 in = (d > 1.0 ? movementInput.method_1029() : movementInput).method_1021(speed);
            double sin = Math.sin(Math.toRadians(method_36454())), cos = Math.cos(Math.toRadians(method_36454()));
            method_18799(method_18798().method_1031(in.field_1352 * cos - in.field_1350 * sin, in.field_1351, in.field_1350 * cos + in.field_1352 * sin));
        }
        method_5784(class_1313.field_6308, method_18798());
        class_243 v = method_18798();
        double vy = v.field_1351;
        if (!method_5740()) vy -= vy <= 0 && method_6059(class_1294.field_5906) ? 0.01 : 0.08;
        method_18800(v.field_1352 * friction, vy * 0.98, v.field_1350 * friction);
    }
    protected void method_49481(class_1657 controllingPlayer, class_243 movementInput) { }
    protected class_243 method_49482(class_1657 controllingPlayer, class_243 movementInput) { return movementInput; }

    // ---- NBT

    @Override protected void method_5652(class_2487 nbt) {
        nbt.method_10548("Health", health);
        nbt.method_10548("AbsorptionAmount", absorption);
        nbt.method_10569("HurtTime", field_6235);
        nbt.method_10569("DeathTime", field_6213);
        nbt.method_10566("Attributes", attributes.toNbt());
        class_2499 list = new class_2499();
        for (class_1293 e : effects.values()) list.add(e.writeNbt(new class_2487()));
        if (!list.isEmpty()) nbt.method_10566("ActiveEffects", list);
        class_2487 eq = new class_2487();
        for (Map.Entry<class_1304, class_1799> e : equipment.entrySet())
            if (!e.getValue().method_7960()) eq.method_10566(e.getKey().name(), e.getValue().method_7953(new class_2487()));
        nbt.method_10566("Equipment", eq);
    }

    @Override protected void method_5749(class_2487 nbt) {
        attributes.readNbt(nbt.method_10562("Attributes"));
        if (nbt.method_10545("Health")) method_6033(nbt.method_10583("Health"));
        absorption = nbt.method_10583("AbsorptionAmount");
        field_6235 = nbt.method_10550("HurtTime");
        field_6213 = nbt.method_10550("DeathTime");
        class_2499 list = nbt.method_10554("ActiveEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            class_1293 e = class_1293.fromNbt(list.method_10602(i));
            if (e != null) method_6092(e);
        }
        class_2487 eq = nbt.method_10562("Equipment");
        for (class_1304 slot : class_1304.values())
            if (eq.method_10545(slot.name())) method_5673(slot, class_1799.method_7915(eq.method_10562(slot.name())));
    }
}
