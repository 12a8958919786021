package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.ServerHost;
import java.util.concurrent.Callable;
import net.quatero.survival.Bank;
import org.junit.jupiter.api.Test;

class SurvivalStateTest {
    // Survival's saved state: a bank balance set by /jjk money is written with the world and read back by the next server.
    @Test
    void theBalanceComesBackAfterARestart() throws Exception {
        // In Launch's loader, as PlayerSavedTest's restart: the two servers share a world folder of their own.
        assertEquals(4321L, (long) PlayerSavedTest.inLaunch(Restart.class));
    }

    /** The balance the second server reads back. */
    public static final class Restart implements Callable<Long> {
        @Override
        public Long call() throws CommandSyntaxException {
            ServerHost first = ServerHost.start("Saver");
            assertEquals(1, first.server.getCommandManager().getDispatcher().execute("jjk money Saver set 4321", first.source()));
            first.stop();
            ServerHost second = ServerHost.start("Saver");
            long balance = Bank.balance(second.server, second.player().method_5667());
            second.stop();
            return balance;
        }
    }
}
