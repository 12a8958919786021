package net.quatero.technique.mahito;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/** Mahito's fuse: a held assembly of stored souls, the repel burst it releases, and isomer creation. */
final class Fuse {
    private Fuse() {}

    /**
     * Registry key for the mahito_repel damage type, resolved against the world's damage-type
     * registry each time the burst hits.
     */
    static final class_5321<class_8110> REPEL = class_5321.method_29179(class_7924.field_42534, Quatero.id("mahito_repel"));
    /** Counters of fired repels, their last hit count and damage, created isomers and souls lost to interrupts. */
    static int repels, lastRepelHits, isomers, lost;
    static float lastRepelDamage;

    static TransfigConfig cfg() { return MahitoModule.CONFIG; }

    /** Fuse pressed: needs at least two stored souls to start holding. */
    static void down(class_1309 c, TransfigTechnique.St s, long now) {
        if (Humans.stock(c) < 2) {
            TransfigTechnique.tell(c, "need_two");
            return;
        }
        s.hDown = now;
        s.fused = 0;
    }

    /** While held: after {@code mhFuseTap} ticks the assembly starts with up to two souls, then adds
     *  one every {@code mhFuseEvery} ticks, up to {@code mhFuseMax} or the current stock. */
    static void tick(class_1309 c, TransfigTechnique.St s, long now) {
        if (s.hDown < 0) return;
        long held = now - s.hDown;
        // Capped by the live stock, so the assembly stops growing if souls leave the stock
        // mid-hold.
        int ready = Math.min(cfg().mhFuseMax, Humans.stock(c));
        if (s.fused == 0 && held >= cfg().mhFuseTap) {
            // Cancelling here sets hDown to -1, so the later release does nothing at all, not even
            // an isomer.
            if (now < s.repelReady) { s.hDown = -1; return; }      // repel still cooling down
            // Down requires two souls, but a mhFuseMax below 2 still caps the first step.
            s.fused = Math.min(2, ready);
            s.fuseNext = now + cfg().mhFuseEvery;
            Net.anim(c, "mh:fuse", 0, false, "");
            MahitoSounds.play(c, MahitoSounds.FUSE, 0.9f, 1.0f);
            MahitoNet.fuse(c, s.fused);
        } else if (s.fused > 0 && s.fused < ready && now >= s.fuseNext) {
            s.fused++;
            s.fuseNext = now + cfg().mhFuseEvery;
            MahitoNet.fuse(c, s.fused);
            // pitch rises with each added soul
            MahitoSounds.play(c, MahitoSounds.FUSE, 0.6f, 1.0f + 0.08f * s.fused);
        }
    }

    /** Fuse released: a held assembly fires the repel burst; a tap pays for an isomer, refunded
     *  if none can be formed. */
    static void up(class_1309 c, TransfigTechnique.St s, long now) {
        if (s.hDown < 0) return;
        long held = now - s.hDown;
        int fused = s.fused;
        // Holding state is cleared before either branch, so any early return below still leaves
        // the fuse idle.
        s.hDown = -1;
        s.fused = 0;
        MahitoNet.fuse(c, 0);
        // Only a hold that reached mhFuseTap with a started assembly fires; a shorter release, or
        // one before any soul was fused, falls through to the isomer tap.
        if (held >= cfg().mhFuseTap && fused != 0) { repel(c, s, fused, now); return; }
        if (now < s.isomerReady) return;
        // Paid before the attempt because isomer() can refuse, in which case the cost is refunded
        // below.
        if (!Moves.pay(c, cfg().mhIsomerCost)) return;
        if (Humans.isomer(c)) {
            s.isomerReady = now + cfg().mhIsomerCooldown;
            isomers++;
            Net.anim(c, "mh:flick");
        } else {
            Techniques.data(c).refund(cfg().mhIsomerCost);
        }
    }

    /** The release burst: if the caster can pay the CE, spends the fused souls, hits every affectable
     *  living entity in the forward cone with mahito_repel damage, pulls them toward the caster and
     *  spawns the {@link RepelEntity} sphere. */
    static void repel(class_1309 c, TransfigTechnique.St s, int fused, long now) {
        var data = Techniques.data(c);
        // For example, a base of 20 and 5 per soul with three fused souls costs 35.
        float cost = cfg().mhRepelBase + cfg().mhRepelPerSoul * fused;
        // Nothing is spent and no cooldown starts when the caster cannot pay.
        if (data == null || !data.tryPay(cost)) { TransfigTechnique.tell(c, "no_ce"); return; }
        var mh = Humans.data(c);
        // the fused souls are spent from the stock
        for (int i = 0; i < fused && !mh.stock.isEmpty(); i++) mh.stock.remove(mh.stock.size() - 1);
        s.repelReady = now + cfg().mhRepelCooldown;
        // Three fused souls give a 14-block reach.
        float range = 8 + 2 * fused;
        float dmg = cfg().mhRepelDamageBase + cfg().mhRepelDamagePer * fused;
        class_243 look = c.method_33571(), dir = class_243.method_1030(0.0F, c.method_36454());
        // Cosine of the half-angle: a 90-degree cone gives cos 45°, about 0.707.
        double cos = Math.cos(Math.toRadians(cfg().mhRepelCone / 2.0F));
        int hits = 0;
        for (var t : c.method_37908().method_8390(class_1309.class, c.method_5829().method_1014(range + 1),
                t -> t != c && t.method_5805() && !t.method_7325())) {
            class_243 rel = t.method_5829().method_1005().method_1020(look);
            // Beyond reach (widened by half the target's width), or so close that the offset has
            // no direction.
            if (rel.method_1033() > range + t.method_17681() / 2 || rel.method_1033() < 1e-3) continue;
            class_243 flat = new class_243(rel.field_1352, 0, rel.field_1350);
            // Targets within 0.1 horizontally skip the cone test; anything more than 3.5 blocks
            // above or below is always excluded.
            if ((flat.method_1027() > 0.01 && flat.method_1029().method_1026(dir) < cos) || Math.abs(rel.field_1351) > 3.5)
                continue;
            if (!Techniques.canAffect(c, t, true)) continue;
            // the caster's own Transfigured are spared
            if (t instanceof TransfiguredEntity puppet && c.method_5667().equals(puppet.method_6139())) continue;
            // clear the hit cooldown so the burst always registers
            t.field_6008 = 0;
            // A refused hit, or the "repel" break key, means no pull and no count.
            if (MahitoBreak.on("repel") || !t.method_5643(new class_1282(c.method_37908().method_30349()
                    .method_30530(class_7924.field_42534).method_40290(REPEL), c, c), dmg)) continue;
            // Points from the target back to the caster, scaled to a quarter of mhRepelPull.
            class_243 push = c.method_19538().method_1020(t.method_19538()).method_1029().method_1021(cfg().mhRepelPull * 0.25);
            t.method_5762(push.field_1352, 0.12, push.field_1350);
            t.field_6037 = true;
            hits++;
        }
        // Recorded even when nothing was hit.
        repels++;
        lastRepelHits = hits;
        lastRepelDamage = dmg;
        RepelEntity sphere = new RepelEntity(MahitoModule.REPEL, c.method_37908());
        class_243 spawnAt = c.method_19538().method_1019(dir.method_1021(0.8)).method_1031(0, 0.9, 0);
        sphere.method_5808(spawnAt.field_1352, spawnAt.field_1351, spawnAt.field_1350, c.method_36454(), 0);
        sphere.setup(fused, c.method_6051().method_43054(), range);
        c.method_37908().method_8649(sphere);
        Net.anim(c, "mh:repel");
        MahitoSounds.play(c, MahitoSounds.REPEL, 1.8f, 1.0f);
    }

    /** A hit of at least {@code mhFuseInterrupt} while assembling breaks the assembly, and every
     *  fused soul is lost from the stock with it. */
    static void hurt(class_1309 c, TransfigTechnique.St s, float amount) {
        // Only an assembly already holding souls can be broken, and lighter hits are ignored.
        if (s.hDown < 0 || s.fused <= 0 || amount < cfg().mhFuseInterrupt) return;
        var data = Humans.data(c);
        for (int i = 0; i < s.fused && !data.stock.isEmpty(); i++) data.stock.remove(data.stock.size() - 1);
        // Counts the full assembly even if the stock held fewer souls.
        lost += s.fused;
        s.hDown = -1;
        s.fused = 0;
        MahitoNet.fuse(c, 0);
        TransfigTechnique.tell(c, "fuse_lost");
        Net.anim(c, "-mh:", 0, false, "");
    }

}
