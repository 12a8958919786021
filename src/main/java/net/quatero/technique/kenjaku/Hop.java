package net.quatero.technique.kenjaku;

import java.util.ArrayList;
import java.util.List;

import net.quatero.Net;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.Corpses;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.PlayerMove;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.quatero.trait.Traits;
import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * The body hop: take over a vessel corpse. Over hopTicks the skull opens and the brain
 * moves; on completion a {@link ShellEntity} is left where you stood and you rise in the
 * vessel's place.
 */
final class Hop {

    private Hop() {}

    static TransplantConfig cfg() {
        return KenjakuModule.CONFIG;
    }

    static int started;
    static int completed;
    static int cancelled;

    /** Ticks as m:ss, rounded up to whole seconds. */
    static String clock(int ticks) {
        // Adding 19 rounds up: 21 ticks show as 0:02, and 1200 ticks as 1:00.
        int s = (ticks + 19) / 20;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** Try to begin a hop onto the pointed vessel. Reports the reason on failure. */
    static boolean start(class_1309 player, TransplantTechnique.St s, VesselEntity vessel) {
        KenjakuData data = TransplantTechnique.data(player);
        JujutsuData jj = Techniques.data(player);
        // A vessel with refused techniques can't be taken; name its technique.
        if (!vessel.refuse().isEmpty()) {
            class_2960 id = vessel.technique();
            TransplantTechnique.tell(player, "refuse.excluded",
                    class_2561.method_43471("technique.quatero." + (id == null ? "" : id.method_12832())));
            return false;
        }
        if (data.hopWait > 0) {
            TransplantTechnique.tell(player, "refuse.wait", clock(data.hopWait));
            return false;
        }
        if (jj == null || jj.burnout > 0) {
            TransplantTechnique.tell(player, "refuse.burnout");
            return false;
        }
        // Start only checks CE. The hop cost is paid in complete, which cancels if CE ran short
        // meanwhile.
        if (jj.ce < jj.cost(KenjakuModule.CONFIG.hopCost)) {
            TransplantTechnique.tell(player, "refuse.ce");
            return false;
        }
        // A negative hopBy means free. The same player may restart on a vessel it already holds.
        if (vessel.hopBy() >= 0 && vessel.hopBy() != player.method_5628()) {
            TransplantTechnique.tell(player, "refuse.busy");
            return false;
        }
        s.vessel = vessel.method_5628();
        s.hopStart = TransplantTechnique.now(player);
        // Claiming the vessel makes other players get refuse.busy until the hop ends.
        vessel.hop(player.method_5628());
        Net.anim(player, "kj:hop", -1, false, "");
        started++;
        return true;
    }

    /** Per-tick hop progress: cancels if the vessel is gone, CE is burned out, fight mode is off or it is out of range. */
    static void tick(class_1309 player, TransplantTechnique.St s, KenjakuData d) {
        if (!(player.method_37908().method_8469(s.vessel) instanceof VesselEntity vessel)
                || !vessel.method_5805()) {
            cancel(player, s, "gone");
            return;
        }
        JujutsuData jj = Techniques.data(player);
        // An empty reason cancels without telling the player.
        if (jj == null || jj.burnout > 0) { cancel(player, s, ""); return; }
        if (player instanceof class_3222 sp && !FightMode.armed(sp)) {
            cancel(player, s, "");
            return;
        }
        // Moving out of range mid-hop cancels it.
        if (player.method_5858(vessel) > (cfg().hopRange + 1.5) * (cfg().hopRange + 1.5)) {
            cancel(player, s, "far");
            return;
        }
        // Sounds fire on exact elapsed values, so each plays once per hop.
        long e = TransplantTechnique.now(player) - s.hopStart;
        var world = (class_3218) player.method_37908();
        // Sound beats: skull opens, the vessel's skull opens, brain, transfer, skull closes.
        if (e == 10) world.method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                KenjakuSounds.SKULL_OPEN, class_3419.field_15248, 0.9f, 1f);
        if (e == 14) world.method_43128(null, vessel.method_23317(), vessel.method_23318(), vessel.method_23321(),
                KenjakuSounds.SKULL_OPEN, class_3419.field_15248, 0.6f, 0.9f);
        if (e == 16) world.method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                KenjakuSounds.BRAIN, class_3419.field_15248, 0.9f, 1f);
        if (e == 21) world.method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                KenjakuSounds.TRANSFER, class_3419.field_15248, 1f, 1f);
        if (e == 31) world.method_43128(null, vessel.method_23317(), vessel.method_23318(), vessel.method_23321(),
                KenjakuSounds.SKULL_CLOSE, class_3419.field_15248, 0.9f, 1f);
        if (e >= cfg().hopTicks) complete(player, s, d, vessel);
    }

    static void cancel(class_1309 player, TransplantTechnique.St s, String why) {
        if (player.method_37908().method_8469(s.vessel) instanceof VesselEntity v
                && v.hopBy() == player.method_5628()) v.hopEnd();
        s.vessel = -1;
        Net.anim(player, "-kj:", 0, false, "");
        cancelled++;
        if (!why.isEmpty()) TransplantTechnique.tell(player, "cancel");
    }

    /** Finish the hop: pay CE, leave a shell, keep the old body's technique in the brain and take the vessel. */
    static void complete(class_1309 player, TransplantTechnique.St s, KenjakuData d, VesselEntity vessel) {
        JujutsuData jj = Techniques.data(player);
        if (jj == null || !jj.tryPay(cfg().hopCost)) {
            cancel(player, s, "ce");
            return;
        }
        var world = (class_3218) player.method_37908();
        // Health fraction of the old body, taken before the body changes. For example, 10 of 20
        // gives 0.5.
        float hp = player.method_6063() > 0 ? player.method_6032() / player.method_6063() : 1f;
        class_2960 techGot = vessel.technique();
        long now = world.method_8510();
        // Leave an empty shell where you stood.
        var skin = KenjakuModule.SHELL.method_5883(world);
        if (skin != null && !KenjakuBreak.on("after")) { // the "after" break flag skips the shell
            skin.method_5808(player.method_23317(), player.method_23318(), player.method_23321(),
                    player.method_43078(), 0f);
            skin.setup(d.body == null ? "" : d.body.skin(), d.body != null && d.body.slim(),
                    player.method_5845(), cfg().shellTicks);
            world.method_8649(skin);
            ShellEntity.spawned++;
        }
        // The old body's technique is kept in the brain.
        if (d.body != null && !d.body.technique().isEmpty()) keepInBrain(player, s, d, d.body.technique(), d.body.name(), now);
        // The vessel's own technique leaves the brain.
        String keep = techGot == null ? "" : techGot.toString();
        // This runs after the old body is kept, so when the vessel shares the old body's
        // technique, that technique is not left in the brain.
        d.brain.removeIf(b -> b.technique().equals(keep));
        // Remember the original body's traits on the first hop only.
        if (d.body == null && player instanceof class_3222 rightful)
            d.leftTraits = Traits.ids(rightful);
        // d.body is replaced only after the shell and brain steps, which still read the old body.
        d.body = new KenjakuData.Body(vessel.kind, vessel.nameRaw(), vessel.skin(), vessel.slim(),
                keep, vessel.ceMax, new ArrayList<>(vessel.traits), now);
        d.history.add(vessel.nameRaw());
        while (d.history.size() > 8) d.history.remove(0); // keep the last 8 bodies
        d.selected = -1; // any brain selection re-reads the new body
        if (player instanceof class_3222 sp) {
            // Take the vessel's traits.
            if (!KenjakuBreak.on("traits"))
                Traits.replace(sp, vessel.traits,
                        !KenjakuBreak.on("sixshared"));
            // Grant the vessel's RCT/Ward; the "skills" flag also revokes what it lacks.
            if (KenjakuBreak.on("skills")) {
                if (!vessel.rct) GenericSkills.revoke(sp, GenericSkills.Skill.RCT);
                if (!vessel.ward) GenericSkills.revoke(sp, GenericSkills.Skill.WARD);
            }
            if (vessel.rct) GenericSkills.unlock(sp, GenericSkills.Skill.RCT, false);
            if (vessel.ward) GenericSkills.unlock(sp, GenericSkills.Skill.WARD, false);
        }
        TransplantTechnique.applyBody(player, d, jj);
        // Max health is read after applyBody, so the new body's value is used.
        float mh = player.method_6063();
        // Restores the same fraction, but at least 0.5 health. A fraction of 0.5 with a new max of
        // 40 gives 20.
        player.method_6033(KenjakuBreak.on("hp") ? mh : Math.max(0.5f, Math.min(mh, hp * mh)));
        float yaw = vessel.method_36454();
        // Players are moved while keeping their own look; other entities are placed directly.
        if (player instanceof class_3222 h)
            PlayerMove.keepLook(h, vessel.method_23317(), vessel.method_23318(), vessel.method_23321());
        else player.method_5808(vessel.method_23317(), vessel.method_23318(), vessel.method_23321(), player.method_36454(), player.method_36455());
        Net.anim(player, "kj:rise", 0, false, "");
        // The swap is sent while the vessel still exists, and only then is the vessel claimed and
        // removed.
        KenjakuNet.swap(player, vessel, yaw);
        Corpses.claim(vessel);
        vessel.method_31472();
        d.hopWait = cfg().hopCooldown;
        s.vessel = -1;
        s.riseUntil = TransplantTechnique.now(player) + cfg().riseTicks;
        completed++;
        // The rise sound pairs with the rise animation.
        world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                KenjakuSounds.RISE, class_3419.field_15248, 1f, 1f);
        if (player instanceof class_3222 p)
            p.method_7353(class_2561.method_43469("message.quatero.kenjaku.gained",
                    VesselEntity.nameText(vessel.nameRaw()),
                    class_2561.method_43471("technique.quatero." + (techGot == null ? "" : techGot.method_12832())))
                    .method_27692(class_124.field_1080), false);
    }

    /**
     * Keep a technique in the brain. If that overflows the brain's room the forget card is
     * offered; with the "forget" break flag the newest excess is dropped instead.
     */
    static void keepInBrain(class_1309 player, TransplantTechnique.St s, KenjakuData d, String technique,
                            String name, long now) {
        // Removing first keeps one entry per technique and moves a re-kept one to the end as the
        // newest.
        d.brain.removeIf(b -> b.technique().equals(technique)); // re-added as the newest entry
        int room = brainRoom(player);
        // With zero room nothing is kept, and any earlier entry for this technique is already
        // gone.
        if (room <= 0) return; // no room: nothing is kept
        d.brain.add(new KenjakuData.Brain(technique, name, now));
        if (d.brain.size() > room) {
            if (KenjakuBreak.on("forget")) {
                while (d.brain.size() > room) d.brain.remove(d.brain.size() - 1);
                return;
            }
            Brain.offerForget(player, s, d, room);
        }
    }

    /**
     * Brain room by grade: {@code brainSlots} indexed from FLY/G4 (0) up to SPECIAL (6),
     * minus one; 3 slots when unset.
     */
    static int brainRoom(class_1309 player) {
        // SPECIAL is passed as the fallback grade.
        Spirits.Grade g = Spirits.gradeOf(player, Spirits.Grade.SPECIAL);
        int idx = switch (g) {
            case FLY, G4 -> 0; case G3 -> 1; case SEMI2 -> 2; case G2 -> 3;
            case SEMI1 -> 4; case G1 -> 5; case SPECIAL -> 6;
        };
        int[] s = cfg().brainSlots;
        // The index is clamped into the array. Example: slots {2,3,4,5} with grade G1 (index 5)
        // use the last slot, 5, giving room 4.
        int max = s != null && s.length > 0 ? s[Math.max(0, Math.min(s.length - 1, idx))] : 3;
        // One slot is always held back, so the unset default of 3 gives room 2, and a slot of 0
        // gives no room.
        return Math.max(0, max - 1);
    }

    static List<String> brainIds(KenjakuData d) {
        List<String> out = new ArrayList<>();
        for (var b : d.brain) out.add(b.technique());
        return out;
    }
}
