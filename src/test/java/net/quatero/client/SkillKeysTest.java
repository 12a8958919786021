package net.quatero.client;

import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.quatero.skill.GenericSkills;
import net.quatero.skill.SimpleDomain;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SkillKeysTest {
    /** At rest at the spawn: an earlier test may have knocked the player flying, and rising ends the ward. */
    @BeforeEach
    void atSpawn() { ClientStarted.toSpawn(); }

    @AfterEach
    void cleanUp() {
        run("jjk skill revoke ClientTester rct", 0);
        run("jjk skill revoke ClientTester ward", 0);
        player().method_6033(player().method_6063());
    }

    // The RCT key held heals the player once the windup is past; a heavy hit breaks the channel.
    @Test
    void rctHealsAfterTheWindupAndAHitBreaksIt() {
        run("jjk technique set @s quatero:limitless", 0);
        run("jjk ce @s 1000", 0);
        run("jjk skill grant ClientTester rct", 0);
        ClientStarted.fightMode();
        class_3222 p = player();
        p.method_6033(6f);
        run("key key.quatero.rct 60", 40);
        assertTrue(GenericSkills.state(p).channel);
        assertTrue(p.method_6032() > 6f, "healed: " + p.method_6032());
        p.method_5643(p.method_48923().method_48830(), GenericSkills.cfg().rctInterruptDamage);
        assertFalse(GenericSkills.state(p).channel);
        for (int i = 0; i < 21; i++) ClientStarted.HOST.tick(); // the key is let go
    }

    /** Raises the ward with its key, in fight mode. */
    private static void wardUp() {
        run("jjk technique set @s quatero:limitless", 0);
        run("jjk ce @s 1000", 0);
        run("jjk skill grant ClientTester ward", 0);
        ClientStarted.fightMode();
        run("key key.quatero.ward", 30);
        assertTrue(SimpleDomain.active(player()));
    }

    // The ward key raises the simple domain; hits wear its durability down, and a heavy one breaks it.
    @Test
    void theWardTakesHitsAndBreaks() {
        wardUp();
        class_3222 p = player();
        GenericSkills.State s = GenericSkills.state(p);
        float full = s.wardHp;
        p.method_5643(p.method_48923().method_48830(), 1f);
        assertTrue(s.wardHp < full, "worn: " + s.wardHp + " of " + full);
        p.field_6008 = 0;
        p.method_5643(p.method_48923().method_48830(), GenericSkills.cfg().wardBreakHit);
        assertFalse(SimpleDomain.active(p));
    }

    // key.sprint with key.forward held makes the player sprint, which ends the ward.
    @Test
    void sprintingEndsTheWard() {
        wardUp();
        run("key key.sprint 20", 1);
        run("key key.forward 20", 21);
        assertFalse(SimpleDomain.active(player()));
    }
}
