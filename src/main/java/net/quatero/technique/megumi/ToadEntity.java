/*
 * Drives the Toad shikigami's per-tick behavior and its two tongue actions. brain() counts down
 * the cooldowns and keeps the toad near its owner. When a visible target is in range, it records
 * the aim and starts a broadcast charge telegraph. When that telegraph finishes, onTelegraphDone()
 * searches a cone along the stored aim for the nearest strikable creature, hits it, drags it
 * toward the toad and roots it. ownerHurt() is a separate path that pulls a badly hurt owner in.
 */
package net.quatero.technique.megumi;

import net.quatero.Net;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/** The Toad shikigami: lashes foes with its tongue and pulls them in, and drags a hurt owner
 *  toward itself, gated by a cooldown. */
public class ToadEntity extends ShikigamiEntity {
    /**
     * These are indices into CLIPS, so both lists must stay in the same order.
     */
    public static final int C_IDLE = 0, C_HOP = 1, C_CHARGE = 2, C_TONGUE = 3;
    private static final String[] CLIPS = {"idle", "hop", "tongue_charge", "tongue"};

    /**
     * tongueCd starts at 30, so a fresh toad waits 30 brain() calls before its first lash. Both
     * counters drop by one per call.
     */
    int tongueCd = 30, rescueCd;
    /**
     * aimDir is the unit direction captured when the charge starts. The release reuses it rather
     * than re-aiming, so a target that leaves the line can escape.
     */
    @Nullable class_243 aimDir; int aimId = -1;
    public float clientTongue;

    public ToadEntity(class_1299<? extends class_1314> type, class_1937 world) { super(type, world); }

    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828().method_26868(class_5134.field_23716, 30.0)
            .method_26868(class_5134.field_23719, 0.28).method_26868(class_5134.field_23717, 24.0)
            .method_26868(class_5134.field_23718, 0.5);
    }

    @Override public Shikigami kind() { return Shikigami.TOAD; }
    @Override public String model() { return "toad"; }
    @Override protected String[] clips() { return CLIPS; }
    @Override protected double sideOffset() { return 1.5; }
    @Override protected void brain(@Nullable class_1309 owner, @Nullable class_1309 t) {
        if (tongueCd > 0) tongueCd--;
        if (rescueCd > 0) rescueCd--;
        // stays put unless the owner is more than 5 blocks away
        if (owner != null && method_5858(owner) > 25.0) moveTo(owner.method_19538(), 1.1);
        else method_5942().method_6340();
        // With no target, the toad only turns to look at its owner.
        if (t == null) {
            if (owner != null) method_5988().method_6226(owner, 20f, 20f);
            return;
        }
        method_5988().method_6226(t, 30f, 30f);
        double range = cfg().tsToadRange;
        // Range is compared squared: with a range of 8, any target within squared distance 64
        // qualifies. method_6057 must also pass.
        if (tongueCd <= 0 && method_5858(t) <= range * range && method_6057(t)) {
            face(t); aimId = t.method_5628();
            // Aims from the toad's eye position to the target's mid-height, normalised to a unit
            // vector.
            aimDir = t.method_19538().method_1031(0.0, t.method_17682() * 0.5, 0.0).method_1020(method_33571()).method_1029();
            act(C_CHARGE); telegraph(C_CHARGE, cfg().tsToadCharge); // the charge IS the tell
            class_243 at = t.method_19538();
            // Per tele(), the telegraph at the target's position reaches the toad's watchers. Only
            // those allowed to see the omen receive the real yaw.
            TenShadowsNet.tele(this, Net.watching(this), method_5628(), TenShadowsNet.TELE_TONGUE, at, method_36454(), cfg().tsToadCharge);
            TenShadowsSounds.play(this, TenShadowsSounds.TOAD_CHARGE, 1f, 1f);
        }
    }

    /** Rescue: when the owner is hurt below the rescue threshold, the tongue pulls the owner
     *  toward the toad. Cooldown-gated. */
    void ownerHurt(class_1309 owner) {
        // Returns early while on cooldown, when phase() is not 1, or while the owner's health is
        // at or above the threshold fraction of max. For example, with 0.3 and a max of 20, only
        // health below 6 triggers the rescue.
        if (rescueCd > 0 || phase() != 1 || owner.method_6032() >= owner.method_6063() * cfg().tsToadRescueHp) return;
        // The cooldown is spent before the distance check, so a rescue skipped for being under 0.5
        // blocks away still starts it.
        rescueCd = cfg().tsToadRescueCooldown;
        class_243 to = method_19538().method_1020(owner.method_19538()); // pull toward the toad
        double d = to.method_1033();
        if (d < 0.5) return; // already next to it
        // Velocity points at the toad with size min(pull, distance) × 0.32, plus a 0.25 lift. A 10
        // block gap with a pull of 6 gives 1.92.
        owner.method_18799(to.method_1029().method_1021(Math.min(cfg().tsToadRescuePull, d) * 0.32).method_1031(0.0, 0.25, 0.0));
        owner.field_6037 = true;
        act(C_TONGUE); TenShadowsSounds.play(this, TenShadowsSounds.TOAD_TONGUE, 1f, 1.2f);
        TenShadowsNet.hit(this, TenShadowsNet.HIT_TONGUE, method_33571(), owner.method_19538().method_1031(0.0, 1.0, 0.0), owner);
    }

    @Override protected void onTelegraphDone(int tag) {
        // Ignores any tag other than C_CHARGE, and a release with no stored aim.
        if (tag != C_CHARGE || aimDir == null) return;
        act(C_TONGUE); tongueCd = cfg().tsToadTongueEvery;
        TenShadowsSounds.play(this, TenShadowsSounds.TOAD_TONGUE, 1f, 1f);
        // lim is cos 12°, about 0.978. A candidate whose direction cosine reaches it lies inside
        // the cone.
        class_243 from = method_33571(); double range = cfg().tsToadRange, lim = Math.cos(Math.toRadians(12));
        class_1309 hit = null; double best = range;
        // nearest visible target inside a 12 degree cone or close to the tongue's line
        for (class_1309 e : method_37908().method_8390(class_1309.class,
                method_5829().method_1014(range), this::canStrike)) {
            class_243 rel = e.method_19538().method_1031(0.0, e.method_17682() * 0.5, 0.0).method_1020(from);
            double d = rel.method_1033();
            // Skips anything beyond range, and anything almost at the mouth, where dividing rel by
            // d would blow up.
            if (d > range || d < 0.001) continue;
            // cos is the angle cosine to the aim line and perp is the distance off that line. At d
            // 5 and cos 0.96, perp is 0.28 × 5 = 1.4.
            double cos = rel.method_1021(1 / d).method_1026(aimDir),
                perp = Math.sqrt(Math.max(0, 1 - cos * cos)) * d;
            // Outside the cone, a target still counts if width × 0.6 + 0.3 covers perp. cos > 0
            // rejects anything behind the toad, and best keeps the nearest candidate.
            if ((cos >= lim || perp <= e.method_17681() * 0.6 + 0.3) && cos > 0 && d < best && method_6057(e)) { hit = e; best = d; }
        }
        // The tip reaches full range on a miss, otherwise the struck target's distance along the
        // aim.
        class_243 tip = from.method_1019(aimDir.method_1021(hit == null ? range : best));
        if (hit == null) { TenShadowsNet.hit(this, TenShadowsNet.HIT_TONGUE, from, tip, null); return; }
        // The pull and root below apply only when strike() reports success. A failed strike is
        // sent as a tongue with no victim.
        boolean ok = strike(hit, source(TenShadowsTechnique.TOAD_TONGUE), cfg().tsToadTongue);
        TenShadowsNet.hit(this, TenShadowsNet.HIT_TONGUE, from, tip, ok ? hit : null);
        if (ok) { // the pull toward the mouth, stopping short of it
            // Horizontal vector from the target to the mouth. y is zeroed so height difference
            // adds no vertical pull.
            class_243 led = from.method_1020(hit.method_19538()).method_18805(1.0, 0.0, 1.0);
            double pull = led.method_1033();
            // Pulls only when more than 1.2 blocks out, and by at most pull - 1.2, so the target
            // stops short of the mouth. At 5 blocks with a pull of 6, this gives min(6, 3.8) ×
            // 0.30 = 1.14.
            if (pull > 1.2) {
                hit.method_18799(led.method_1029().method_1021(Math.min(cfg().tsToadPull, pull - 1.2) * 0.30).method_1031(0.0, 0.2, 0.0));
                hit.field_6037 = true;
            }
            // The root applies after any successful strike, even when the target was already too
            // close to be pulled.
            TenShadowsTechnique.root(hit, cfg().tsToadRoot);
        }
    }

    /**
     * A cancelled charge costs only half the usual cooldown and returns the toad to the idle clip.
     */
    @Override protected void onTelegraphCancelled(int tag) { tongueCd = cfg().tsToadTongueEvery / 2; act(C_IDLE); }
}
