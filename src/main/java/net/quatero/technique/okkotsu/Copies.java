/*
 * Tracks which techniques an owner can copy by biting targets and how many copies it may hold.
 * onBite filters a bite through the break switch, the target's home technique, exclusions,
 * duplicates and the HP gate, then counts bites up to the technique's weight and hands off to add.
 * add records the copy stamped with the world day, plays an effect and a sound, and calls
 * askRelease when the copy list exceeds slots. Players then get a clickable card whose deadline
 * sits in the shared PENDING map; tickPending must run on server ticks to enforce it, and
 * releaseAt removes an entry and cancels that card.
 */
package net.quatero.technique.okkotsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Fb1230Break;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Copy registry — bite hook and acquire/release mechanics.
 */
public final class Copies {
    private Copies(){}

    /**
     * Every tunable below is read through this on each call instead of being cached here.
     */
    static CopyConfig cfg(){
        return OkkotsuModule.CONFIG;
    }

    static final class_2960 TRANSPLANT = new class_2960("quatero", "transplant");
    static final class_2960 CURSED_SPEECH = new class_2960("quatero", "cursed_speech");

    /**
     * For any id other than cursed speech this is false; cursed speech is purged unless the
     * "speech" break switch is on.
     */
    public static boolean purged(class_2960 id){
        return id.equals(CURSED_SPEECH) && !CopyBreak.on("speech");
    }

    /**
     * Transplant and cursed speech return before the config list is consulted, so listing them in
     * copyExcluded has no effect. Other ids are excluded when listed in copyExcluded, equal to
     * CopyTechnique.ID, or have a path starting with "selfcheck".
     */
    public static boolean excluded(class_2960 id){
        if(id.equals(TRANSPLANT)) return !Fb1230Break.on("transplant");
        if(id.equals(CURSED_SPEECH)) return purged(id);
        return cfg().copyExcluded.contains(id.toString())
            || id.equals(CopyTechnique.ID)
            || id.method_12832().startsWith("selfcheck");
    }

    /**
     * Bites needed to copy: the configured value floored at 1, or 2 when unset; a configured 0 or
     * -3 becomes 1.
     */
    public static int weight(class_2960 id){
        Integer w = cfg().copyWeights.get(id.toString());
        return w == null ? 2 : Math.max(1, w);
    }

    /**
     * Defaults to 1.25 when the id has no entry; configured values are floored at 1, so 0.8
     * becomes 1.
     */
    public static float costMul(class_2960 id){
        Float m = cfg().copyCostMul.get(id.toString());
        return m == null ? 1.25f : Math.max(1f, m);
    }

    /** Health fraction the target must be at or below before this technique can be
     *  copied; {@code 1.0} by default (no gate). */
    public static float hpGate(class_2960 id){
        // Unlike weight and costMul this is not clamped; onBite only applies gates below 1, so a
        // configured 1.5 acts like no gate.
        Float g = cfg().copyHpGate.get(id.toString());
        return g == null ? 1f : g;
    }

    /**
     * The "slots" break switch lifts the cap to 99. Otherwise the grade becomes an index into
     * copySlots, with FLY and G4 sharing index 0 and SPECIAL at 6; an ungraded entity or an index
     * past the list's end falls back to copySlotsUngraded, so with a four-entry list G1 gets the
     * ungraded value.
     */
    public static int slots(class_1309 cursed){
        if(CopyBreak.on("slots")) return 99;
        Spirits.Grade g = Spirits.gradeOf(cursed, null);
        if(g == null) return cfg().copySlotsUngraded;
        int i = switch(g){
            case FLY, G4 -> 0;
            case G3 -> 1;
            case SEMI2 -> 2;
            case G2 -> 3;
            case SEMI1 -> 4;
            case G1 -> 5;
            case SPECIAL -> 6;
        };
        return i < cfg().copySlots.size() ? cfg().copySlots.get(i) : cfg().copySlotsUngraded;
    }

    @Nullable
    public static class_2960 techniqueOf(class_1309 cursed){
        Technique t = Techniques.home(cursed);
        return t == null ? null : t.id();
    }

    // ---- Bite hook ----

    /** Called when {@code owner} bites {@code target}.
     *  @return true if the bite was counted towards a copy. */
    public static boolean onBite(class_1309 owner, class_1309 target){
        // Each rejection below returns false before a bite is stored, so only bites passing every
        // check are counted.
        if(CopyBreak.on("bite")) return false;
        class_2960 id = techniqueOf(target);
        if(id == null) return false;
        if(excluded(id)){ tell(owner, class_2561.method_43469("message.quatero.copy.cannot",
            name(id))); return false; }
        CopyData d = CopyTechnique.data(owner);
        if(d.has(id)){ tell(owner, class_2561.method_43469("message.quatero.copy.already",
            name(id))); return false; }
        float gate = hpGate(id);
        // With a gate of 0.5 on a target of max health 20, bites fail while health is above 10 and
        // the message shows 50.
        if(gate < 1f && target.method_6032() > target.method_6063() * gate){
            tell(owner, class_2561.method_43469("message.quatero.copy.too_strong",
                name(id), Math.round(gate * 100f)));
            return false;
        }
        // Counts persist per id string in CopyData; with the default weight 2 the first bite
        // stores 1 and reports 1 of 2, the second reaches 2, clears the count and copies.
        int bites = d.bites(id) + 1;
        d.bites.put(id.toString(), bites);
        // Incremented for every accepted bite, including the one that completes a copy.
        counted++;
        int w = weight(id);
        if(bites >= w){
            d.bites.remove(id.toString());
            add(owner, id, target.method_5477().getString());
        } else {
            tell(owner, class_2561.method_43469("message.quatero.copy.bite",
                bites, w, name(id)));
        }
        return true;
    }

    // ---- Acquire / release ----

    public static int counted, copied, released;

    /**
     * Also callable without onBite, so it repeats the exclusion and duplicate checks and requires
     * the id to be registered with Techniques; every failure returns false before anything
     * changes.
     */
    public static boolean add(class_1309 owner, class_2960 id, String from){
        if(excluded(id) || Techniques.get(id) == null) return false;
        CopyData d = CopyTechnique.data(owner);
        if(d.has(id)) return false;
        // Whole days of world time: a time of 50000 gives day 2.
        long day = owner.method_37908().method_8532() / 24000L;
        d.copies.add(new CopyData.Entry(id, from, day, true));
        // Clears a partial bite count, which matters when add is reached without onBite.
        d.bites.remove(id.toString());
        copied++;
        CopyTechnique.state(owner);
        class_1297 rika = CopyTechnique.rika(owner);
        // Effects and sound play at the entity returned by CopyTechnique.rika when there is one,
        // otherwise at the owner.
        class_1297 fxTarget = rika != null ? rika : owner;
        CopyNet.fx(fxTarget, CopyNet.FX_BITE, b -> { b.writeByte(4); b.method_10814(id.toString()); });
        owner.method_37908().method_43128(null, fxTarget.method_23317(), fxTarget.method_23318(), fxTarget.method_23321(),
            CopySounds.ABSORB, class_3419.field_15248, 1.4f, 1.0f);
        tell(owner, class_2561.method_43469("message.quatero.copy.copied", name(id)));
        // The new copy is kept even when over the cap; the excess is settled afterwards through
        // askRelease.
        if(d.copies.size() > slots(owner)) askRelease(owner, d);
        return true;
    }

    // ---- Over capacity: release card ----
    //
    // Players get a clickable card listing every copy; clicking one runs
    // `/jjkcopy release <index>`. Cards left untouched time out server-side and,
    // if still over capacity, release the oldest copy. Non-players release the
    // oldest copy at once.

    private static final Map<UUID, Long> PENDING =
        new HashMap<>();

    /**
     * Players get a deadline of the current server tick plus releaseCardTicks, replacing any
     * earlier one, and a single chat line with one clickable entry per copy. Any other owner loses
     * index 0 at once.
     */
    static void askRelease(class_1309 owner, CopyData d){
        if(owner instanceof class_3222 sp){
            PENDING.put(sp.method_5667(), (long)sp.method_5682().method_3780() + cfg().releaseCardTicks);
            var line = class_2561.method_43469("message.quatero.copy.full_card", slots(owner))
                .method_27692(class_124.field_1076);
            // Entry i runs "/jjkcopy release i", so the copy list's order defines the indices,
            // with add appending new copies at the end.
            for(int i = 0; i < d.copies.size(); i++){
                CopyData.Entry e = d.copies.get(i);
                line.method_10852(class_2561.method_43470(" "))
                    .method_10852(class_2561.method_43470("[" + name(e.id()).getString() + "]")
                        .method_10862(class_2583.field_24360.method_10977(class_124.field_1075)
                            .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                "/jjkcopy release " + i))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43471("message.quatero.copy.release_hover")))));
            }
            // Sent with false as the second argument, unlike the messages from tell.
            sp.method_7353(line, false);
        } else releaseAt(owner, 0);
    }

    /** Releases the oldest copy for players whose card timed out while they are
     *  still over capacity. */
    static void tickPending(MinecraftServer server){
        // Loops over a copy of PENDING so entries can be removed mid-loop. An expired deadline is
        // dropped even when the player is offline, and an online player still over the cap loses
        // one copy, however far over.
        if(PENDING.isEmpty()) return;
        long now = server.method_3780();
        for(var en : new HashMap<>(PENDING).entrySet()){
            // A deadline counts as reached once now equals it, so a stored 1200 fires on tick
            // 1200.
            if(now < en.getValue()) continue;
            PENDING.remove(en.getKey());
            var p = server.method_3760().method_14602(en.getKey());
            if(p != null){
                CopyData d = CopyTechnique.data(p);
                if(d.copies.size() > slots(p)) releaseAt(p, 0); // timed out: release the oldest
            }
        }
    }

    /**
     * Out-of-range indices, including any index into an empty list, return false with no change.
     * On success the pending card is cancelled, a selection naming the released id is reset to
     * empty, a lend of that id is ended and the owner is told.
     */
    public static boolean releaseAt(class_1309 owner, int index){
        CopyData d = CopyTechnique.data(owner);
        if(index < 0 || index >= d.copies.size()) return false;
        CopyData.Entry e = d.copies.remove(index);
        released++;
        PENDING.remove(owner.method_5667()); // drop any pending release card
        if(d.selected.equals(e.id().toString())) d.selected = "";
        JujutsuData jj = Techniques.data(owner);
        // Releasing the copy that is currently lent ends the lend.
        if(jj != null && e.id().equals(jj.lent)) Lend.end(owner, CopyTechnique.state(owner), true);
        tell(owner, class_2561.method_43469("message.quatero.copy.released", name(e.id())));
        return true;
    }

    /**
     * Builds a translation key from namespace and path, so quatero:transplant becomes
     * technique.quatero.transplant.
     */
    public static class_2561 name(class_2960 id){
        return class_2561.method_43471("technique." + id.method_12836() + "." + id.method_12832());
    }

    /**
     * Only players receive these messages; for any other entity this does nothing.
     */
    static void tell(class_1309 owner, class_2561 text){
        if(owner instanceof class_3222 sp)
            sp.method_7353(text, true);
    }

    /**
     * Drops all pending deadlines without releasing anything; the counters are not reset.
     */
    static void clear(){ PENDING.clear(); }
}
