package net.quatero.technique.sukuna;

import java.util.UUID;

import net.quatero.domain.DomainManager;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Domain clash rules for a Malevolent Shrine owned by {@link #owner}. */
final class ShrineClash implements DomainManager.OpenRules {
    final UUID owner;
    ShrineEntity sh;    // replaced when the owner changes world
    ShrineClash(UUID owner, ShrineEntity sh) { this.owner = owner; this.sh = sh; }
    @Override public class_2960 technique() { return SukunaTechnique.ID; }
    @Override public float refinement() { return SukunaModule.CONFIG.shrineRefinement; }
    /**
     * The shell cut reported is the shrine's own out().
     */
    @Override public float shellCut() { return (float) sh.out(); }
    @Override public void freeze(boolean on) { if (!sh.method_31481()) sh.setFrozen(on); }
    @Override public void lose(MinecraftServer server) { sh.collapse(); }
    /** Alive until the shrine collapses or folds. */
    @Override public boolean alive() { return !sh.method_31481() && sh.phase() < 2; }
    @Override public void fold(MinecraftServer server) { sh.fold(); }
    @Override public void firstStrike(class_1309 foe) { sh.strike(foe); }
    /** Keeps the shrine with its owner and the owner inside the shrine. */
    @Override public boolean settle(MinecraftServer server) {
        // A collapsed or folded shrine has nothing left to settle.
        if (!alive()) return true;
        class_1309 l = DomainManager.ownerOf(server, owner);
        if (l == null) return false;                 // owner not present yet, try again later
        // A dead owner ends settling without moving anything.
        if (!l.method_5805()) return true;
        // In the domain world the owner must already have a domain; until then, retry.
        if (l.method_37908().method_27983() == DomainManager.WORLD && DomainManager.of(l) == null) return false;
        if (sh.method_37908() != l.method_37908()) {
            // owner changed world: reopen the shrine around them, keeping its age and total
            ShrineEntity s  = sh;
            long     age = s.age();
            ShrineEntity ns = ShrineEntity.open(l, SukunaTechnique.groundCentre(l), s.radius(), false);
            // Back-dating the birth keeps the age the same across worlds.
            ns.setBorn(ns.method_37908().method_8510() - age);
            ns.setTotal(s.total());
            ns.sendAll();
            sh = ns;
            SukunaTechnique.rebind(l, ns);
            // The same rules object is registered for the new shrine. The old one is discarded
            // only after the new one is open.
            DomainManager.open(l, ns, ns::radius, this,
                new DomainManager.Verdict(DomainManager.Verdict.Type.OK, null, null, ""));
            s.method_31472();
            return true;
        }
        // Owners are held within 80% of the radius, which is 16 blocks for a radius of 20.
        double lim = sh.radius() * 0.8;
        class_243 sc = sh.method_19538(), d = l.method_19538().method_1020(sc);
        // pull the owner back horizontally if they stray too far from the centre
        if (d.method_37267() > lim) {
            // Only the horizontal offset is clamped; the owner keeps their height relative to the
            // centre.
            class_243 p = sc.method_1019(d.method_18805(1, 0, 1).method_1029().method_1021(lim))
                             .method_1031(0.0, d.field_1351, 0.0);
            // Players are moved through a teleport request, other entities by setting their
            // position directly.
            if (l instanceof class_3222 pl) pl.method_5859(p.field_1352, p.field_1351, p.field_1350);
            else if (l.method_37908() instanceof class_3218) l.method_29495(p);
        }
        return true;
    }
}
