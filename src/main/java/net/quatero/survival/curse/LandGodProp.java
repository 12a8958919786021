package net.quatero.survival.curse;

import java.util.UUID;

import net.quatero.Net;
import net.quatero.survival.curse.tech.Sanctum;
import net.quatero.survival.curse.tech.TatariMark;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Immobile props around a LandGod: its shrine, offerings, stakes and branches.
 */
public class LandGodProp extends CurseEntity {

    static final RawAnimation SHRINE_IDLE  = RawAnimation.begin().thenLoop("animation.land_god_shrine.idle");
    static final RawAnimation SHRINE_GLOW  = RawAnimation.begin().thenLoop("animation.land_god_shrine.glow");
    static final RawAnimation SHRINE_DEATH = RawAnimation.begin().thenPlayAndHold("animation.land_god_shrine.death");
    static final RawAnimation OFFER_IDLE   = RawAnimation.begin().thenLoop("animation.land_god_offering.idle");
    static final RawAnimation OFFER_HIT    = RawAnimation.begin().thenPlayAndHold("animation.land_god_offering.hit");
    static final RawAnimation OFFER_DEATH  = RawAnimation.begin().thenPlayAndHold("animation.land_god_offering.death");
    static final RawAnimation OFFER_EATEN  = RawAnimation.begin().thenPlayAndHold("animation.land_god_offering.eaten");
    static final RawAnimation STAKE_IDLE   = RawAnimation.begin().thenLoop("animation.land_god_stake.idle");

    /**
     * NEXT carries the next stake's entity id for clients, with -1 meaning none. The stake's UUID
     * in nextStake is what gets saved, and tick() copies the matching id back into NEXT.
     */
    private static final class_2940<Integer> NEXT =
            class_2945.method_12791(LandGodProp.class, class_2943.field_13327);
    private static final class_2940<Boolean> EATEN =
            class_2945.method_12791(LandGodProp.class, class_2943.field_13323);
    private static final class_2940<Boolean> GRABBED =
            class_2945.method_12791(LandGodProp.class, class_2943.field_13323);

    @Nullable private UUID god;
    @Nullable private UUID nextStake;
    private int godLost;
    /**
     * Stays -1 until eaten(by) runs. Once set, tick() removes the prop 12 ticks later.
     */
    private int eatenAt = -1;
    /** Hits this shrine has taken from outsiders while its god lives. */
    public int shrineHits;

    public LandGodProp(class_1299<? extends LandGodProp> type, class_1937 world) {
        super(type, world);
        // Offerings take their health from config and the other props a fixed 100.
        // attributes(boolean) must use the same values.
        if (isOffering()) applyStats(cfg().landGod.offeringHp, 0, 0, 2);
        else applyStats(100, 0, 0, 0);
        method_5971();
    }

    public static class_5132.class_5133 attributes(boolean offering) {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, offering ? cfg().landGod.offeringHp : 100.0)
                .method_26868(class_5134.field_23719, 0)
                .method_26868(class_5134.field_23718, 1);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(NEXT, -1);
        field_6011.method_12784(EATEN, false);
        field_6011.method_12784(GRABBED, false);
    }

    // ---- identity -----------------------------------------------------------

    public boolean isOffering() { return method_5864() == Curses.LAND_GOD_OFFERING; }
    public boolean isShrine()   { return method_5864() == Curses.LAND_GOD_SHRINE; }
    public boolean isStake()    { return method_5864() == Curses.LAND_GOD_STAKE; }
    public boolean isBranch()   { return method_5864() == Curses.LAND_GOD_BRANCH; }

    /** UUID of the LandGod this prop belongs to. */
    @Nullable public UUID god() { return god; }
    public void setGod(@Nullable UUID g) { god = g; }

    /** The prop's living god, or null if it's missing or dead. */
    @Nullable
    public LandGod godEntity() {
        if (god == null || !(method_37908() instanceof class_3218 sl)) return null;
        return sl.method_14190(god) instanceof LandGod lg && lg.method_5805() ? lg : null;
    }

    /** Entity id of the next stake, or -1 for none. */
    public int nextId() { return field_6011.method_12789(NEXT); }

    /**
     * Sets both the saved UUID and the synced entity id. Passing null clears both.
     */
    public void setNext(@Nullable LandGodProp next) {
        nextStake = next == null ? null : next.method_5667();
        field_6011.method_12778(NEXT, next == null ? -1 : next.method_5628());
    }

    /** Whether this offering has been eaten. */
    public boolean eaten() { return field_6011.method_12789(EATEN); }

    /** Grabbed right now, or already eaten. */
    public boolean grabbed() { return field_6011.method_12789(GRABBED) || eaten(); }

    public void setGrabbed(boolean g) { field_6011.method_12778(GRABBED, g); }

    // ---- never moves --------------------------------------------------------

    @Override protected void method_5959() { }
    @Override protected void fight(class_1309 t) { }
    @Override public boolean method_5810() { return false; }
    @Override protected void method_6087(class_1297 e) { }
    @Override public boolean method_18395(class_1309 t) { return false; }
    @Override protected boolean wanders() { return false; }
    @Override public void method_6005(double strength, double x, double z) { }
    @Override public boolean method_5747(float dist, float mul, class_1282 src) { return false; }

    @Override public boolean countsAsKill() { return false; }
    @Override @Nullable protected class_3414 method_5994() { return null; }
    /** Offerings make their break sound; the other props the LandGod's mask sound. */
    @Override protected class_3414 method_6011(class_1282 source) {
        return isOffering() ? Curses.S_LANDGOD_OFFERING_BREAK : Curses.S_LANDGOD_MASK;
    }

    @Override
    public boolean method_5643(class_1282 source, float dmg) {
        // Only the server applies the shrine, stake, branch and offering rules below. Clients
        // defer to the superclass.
        if (method_37908().field_9236) return super.method_5643(source, dmg);
        // Damage carrying this tag skips every protection below.
        boolean bypass = source.method_48789(class_8103.field_42242);

        // The shrine itself never takes ordinary damage: hits from outsiders
        // on a wild god's shrine are counted and may earn the attacker a mark.
        if (isShrine() && !bypass) {
            LandGod g = godEntity();
            class_1309 blamed = TatariMark.person(source.method_5529());
            // A hit counts only on a god that isn't owned, only with positive damage, and only
            // when the blamed entity is not the god. A CurseEntity counts only if it is owned
            // itself.
            if (g != null && !g.owned() && blamed != null && blamed != g
                    && (!(blamed instanceof CurseEntity c) || c.owned()) && dmg > 0) {
                shrineHits++;
                // TatariMark.gate decides from markShrineEvery whether this hit earns a mark.
                // Counted or not, the shrine returns false and loses no health.
                if (TatariMark.gate(blamed, "shrine", cfg().landGod.markShrineEvery))
                    TatariMark.add(blamed, g, Sanctum.fallTicks(g), "shrine");
            }
            return false;
        }
        // Stakes and branches likewise take only damage carrying the bypass tag.
        if ((isStake() || isBranch()) && !bypass) return false;

        // An eaten offering takes no further damage.
        if (isOffering() && eaten()) return false;
        return super.method_5643(source, dmg);
    }

    /**
     * A broken offering marks whoever broke it and tells its wild god.
     */
    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
        // An eaten offering that dies neither marks anyone nor notifies its god.
        if (method_37908().field_9236 || !isOffering() || eaten()) return;
        LandGod g = godEntity();
        if (g == null || g.owned()) return;
        class_1309 who = TatariMark.person(source.method_5529());
        if (who != null && who != g && (!(who instanceof CurseEntity c) || c.owned()))
            TatariMark.add(who, g, Sanctum.fallTicks(g), "offering");
        // The god is told even when nobody can be blamed, in which case who is null.
        g.offeringBroken(this, who);
    }

    /** Marks this offering as eaten by the given entity and tells nearby clients. Idempotent. */
    public void eaten(class_1309 by) {
        // This guard makes repeat calls keep the first eatenAt and send no second packet.
        if (eaten()) return;
        field_6011.method_12778(EATEN, true);
        eatenAt = field_6012;
        int me = method_5628(), who = by.method_5628();
        Net.around(this, CurseNet.LAND, b -> {
            // Packet layout is byte LAND_EAT, this prop's id, the eater's id, then byte 0. The reader
            // must take them in this order.
            b.writeByte(CurseNet.LAND_EAT); b.method_10804(me); b.method_10804(who); b.writeByte(0);
        });
    }

    /** Toggles the glow phase. */
    public void glow(boolean on) { setPhase(on ? TATARI : IDLE); }

    public boolean glowing() { return phase() == TATARI; }

    /**
     * The god's spirit owner can offer held food at a branch.
     */
    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 held = player.method_5998(hand);
        if (isBranch() && held.method_19267()) {
            // The client answers without checking ownership. The server decides.
            if (method_37908().field_9236) return class_1269.field_5812;
            LandGod g = godEntity();
            // Anyone but the spirit owner, or a prop whose god is gone, gets field_5811.
            if (g == null || !player.method_5667().equals(g.spiritOwner())) return class_1269.field_5811;
            return g.offer(player, held, this) ? class_1269.field_21466 : class_1269.field_5814;
        }
        return super.method_5992(player, hand);
    }

    // ---- ticking ------------------------------------------------------------

    @Override
    protected void method_5958() {
        // Props never drift sideways and never rise.
        method_18800(0, Math.min(0, method_18798().field_1351), 0);
        super.method_5958();
        if (method_37908().field_9236 || !(method_37908() instanceof class_3218 level)) return;
        // An eaten offering stays just long enough for its animation.
        if (eatenAt >= 0 && field_6012 - eatenAt >= 12) { method_31472(); return; }
        // Runs at offset 7 of each 20 ticks, so it never lands on the once-a-second god check
        // below. Only the UUID is saved, so the peer's entity id can change after a reload.
        if (isStake() && nextStake != null && field_6012 % 20 == 7
                && level.method_14190(nextStake) instanceof LandGodProp p && p.method_5628() != nextId())
            field_6011.method_12778(NEXT, p.method_5628());           // keep the synced id in step with the stored peer
        // Everything below runs once every 20 ticks.
        if (field_6012 % 20 != 0) return;

        // Without a living god for ten seconds the prop goes: killed if the
        // god died, otherwise simply removed.
        if (god == null || !(level.method_14190(god) instanceof LandGod g && g.method_5805())) {
            // godLost grows by 20 per check, so 200 is reached after ten checks without a living
            // god. A null god counts as lost too.
            godLost += 20;
            if (godLost >= 200) {
                // The prop is killed only when the god can still be looked up and method_29504
                // holds for it. A god that can't be found at all leads to plain removal.
                if (god != null && level.method_14190(god) instanceof LandGod gone && gone.method_29504()) method_5768();
                else method_31472();
            }
            return;
        }
        // One check with a living god resets the whole countdown.
        godLost = 0;
    }

    // ---- animation ----------------------------------------------------------

    @Override
    protected RawAnimation animation(byte phase, boolean walking) {
        // Eaten takes precedence over the hit clip, which plays only while field_6235 is above 0.
        if (isOffering()) return eaten() ? OFFER_EATEN : field_6235 > 0 ? OFFER_HIT : OFFER_IDLE;
        if (isStake()) return STAKE_IDLE;
        // Branches fall through to the shrine clips. Phase 22 is the one glow() sets.
        return phase == TATARI ? SHRINE_GLOW : SHRINE_IDLE;
    }

    @Override
    protected RawAnimation death() {
        // Stakes have no death clip and keep their idle loop. Shrines and branches use the shrine
        // death.
        return isOffering() ? OFFER_DEATH : isStake() ? STAKE_IDLE : SHRINE_DEATH;
    }

    // ---- persistence --------------------------------------------------------

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // Only UUIDs are saved. The synced NEXT id is rebuilt by tick().
        if (god != null) tag.method_25927("God", god);
        if (nextStake != null) tag.method_25927("NextStake", nextStake);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // A missing key resets the field to null. A prop loaded without "God" then runs out its
        // ten-second countdown.
        god = tag.method_25928("God") ? tag.method_25926("God") : null;
        nextStake = tag.method_25928("NextStake") ? tag.method_25926("NextStake") : null;
    }
}
