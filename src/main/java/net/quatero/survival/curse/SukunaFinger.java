/*
 * An item whose state lives in its stack's NBT. stack() writes the finger number and an optional
 * husk mark, and husk() and number() read them back with defaults when the stack has no tag. The
 * name, rarity, use message and tooltip all branch on those two readers. Using the item only sends
 * a message and returns the held stack unchanged.
 */
package net.quatero.survival.curse;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Палец Сукуны. Номер и признак пустышки хранятся в NBT; ПКМ выводит
 * сообщение в actionbar, подсказка показывает номер.
 */
public class SukunaFinger extends class_1792 {

    public SukunaFinger(class_1792.class_1793 settings) {
        super(settings);
    }

    public static class_1799 stack(int no, boolean husk) {
        var s = new class_1799(Curses.SUKUNA_FINGER);
        class_2487 tag = s.method_7948();
        // Negative numbers are stored as 0, which the tooltip shows as the unnumbered line.
        tag.method_10569("FingerNo", Math.max(0, no));
        // The husk key is written only when true; a stack without it reads as not a husk.
        if (husk) tag.method_10556("Husk", true);
        return s;
    }

    public static boolean husk(class_1799 s) {
        // The presence check comes first so a stack with no tag at all reads as false.
        return s.method_7985() && s.method_7969().method_10577("Husk");
    }

    public static int number(class_1799 s) {
        return s.method_7985() ? s.method_7969().method_10550("FingerNo") : 0;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        return class_2561.method_43471(husk(stack)
                ? "item.quatero.sukuna_finger.husk"
                : "item.quatero.sukuna_finger");
    }

    @Override
    public class_1814 method_7862(class_1799 stack) {
        return husk(stack) ? class_1814.field_8907 : class_1814.field_8904;
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        // No glint for either variant; the variants differ only by rarity.
        return false;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        var s = player.method_5998(hand);
        if (!world.field_9236) {
            player.method_7353(class_2561.method_43471(husk(s)
                    ? "msg.quatero.finger.use_husk"
                    : "msg.quatero.finger.use"), true);
        }
        // Both sides report success; the flag passed is true only on the client.
        return class_1271.method_29237(s, world.field_9236);
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world,
                            List<class_2561> tip, class_1836 flag) {
        // Husks show a single tooltip line and never show a number.
        if (husk(stack)) {
            tip.add(class_2561.method_43471("item.quatero.sukuna_finger.tip_husk")
                    .method_27692(class_124.field_1080));
            return;
        }
        tip.add(class_2561.method_43471("item.quatero.sukuna_finger.tip")
                .method_27692(class_124.field_1079));
        int n = number(stack);
        // Only a positive number is shown; 0, whether stored or missing, shows the no_ledger line
        // instead.
        tip.add((n > 0
                ? class_2561.method_43469("item.quatero.sukuna_finger.no", n)
                : class_2561.method_43471("item.quatero.sukuna_finger.no_ledger"))
                .method_27692(class_124.field_1063));
    }
}
