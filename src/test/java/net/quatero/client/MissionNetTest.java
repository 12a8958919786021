/*
 * Sends mission packets from the server through MissionNet, lets one host tick deliver them, and
 * checks that MissionUi holds the same values on the client. Each test reads static fields of
 * MissionUi that the tick has just filled, so the tick must come between the send and the check.
 */
package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.quatero.survival.Shop;
import net.quatero.survival.client.MissionUi;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.Offer;
import net.minecraft.class_2561;
import org.junit.jupiter.api.Test;

class MissionNetTest {
    // The shop packet: what MissionNet.shop writes (balance, log, shelf, result) is what MissionUi reads, in order.
    @Test
    void theShopArrivesAsTheServerWroteIt() {
        ClientStarted.run("jjk money ClientTester set 2500", 0);
        MissionNet.shop(player(), Shop.Result.POOR, "charm");
        HOST.tick();
        MissionUi.Shop shop = MissionUi.shop;
        assertEquals(2500, shop.balance());
        MissionUi.LogLine last = shop.log().get(0);
        // The newest log line comes first in the list and records the money set: its delta, the
        // balance after it, and its reason.
        assertEquals(List.of(2500L, 2500L, "admin"), List.of(last.delta(), last.balance(), last.why()));
        // The shelf is compared with the first 64 of Shop.GOODS, in the same order.
        assertEquals(Shop.GOODS.stream().map(Shop.Good::id).limit(64).toList(), shop.goods().stream().map(MissionUi.Good::id).toList());
        assertEquals("POOR", shop.result());
        assertEquals("charm", shop.arg());
    }

    // The refusal packet: each reason MissionNet.refuse sends reaches the client as its line.
    @Test
    void theRefusalReasonsArrive() {
        MissionNet.refuse(player(), List.of(Offer.Reason.HURT, Offer.Reason.GRADE));
        HOST.tick();
        assertEquals(List.of(Offer.Reason.HURT.text().getString(), Offer.Reason.GRADE.text().getString()),
                MissionUi.refused.stream().map(class_2561::getString).toList());
    }
}
