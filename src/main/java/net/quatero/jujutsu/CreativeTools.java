/*
 * Registers two creative-only items, a technique book and a grade talisman, and adds them to a
 * creative tab. Using one in creative mode calls the openScreen hook on the client with the tool's
 * kind. The screen is expected to reply with a PICK packet holding a kind byte and a value string.
 * On the server, pick checks creative mode again and then acts by kind. A technique goes to
 * Techniques, the "nocd" skill goes to Cooldowns, and other skills, traits and grades go to
 * replaceable setter hooks. Until those hooks are replaced, the grade and trait setters return a
 * refusal message and the skill setter reports failure.
 */
package net.quatero.jujutsu;

import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Quatero;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Creative-mode tools:
 *  - Technique Book: pick a technique (or none).
 *  - Grade Talisman: set Cursed-Energy grade 0..6.
 *  Picking is creative-gated (rejected server-side too).
 */
public final class CreativeTools {
    private CreativeTools() {}

    /**
     * One class serves both items, and kind chooses the tooltip and the screen passed to
     * openScreen. The values 0 and 1 match BOOK and GRADE.
     */
    static final class Tool extends class_1792 {
        final int kind;   // 0 book, 1 talisman
        Tool(int kind, class_1792.class_1793 props) { super(props); this.kind = kind; }

        @Override
        public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
            var stack = user.method_5998(hand);
            // Outside creative mode, the server sends a red action-bar message and the use fails
            // without opening anything.
            if (!user.method_7337()) {
                if (!world.field_9236) user.method_7353(class_2561.method_43471("msg.quatero.creative.only").method_27692(class_124.field_1061), true);
                return class_1271.method_22431(stack);
            }
            // Only the client opens the screen. The returned result uses the client flag as its
            // second argument.
            if (world.field_9236) openScreen.accept(kind, user);
            return class_1271.method_29237(stack, world.field_9236);
        }

        @Override
        public void method_7851(class_1799 stack, @Nullable class_1937 world,
                List<class_2561> tip, class_1836 ctx) {
            tip.add(class_2561.method_43471(kind == 0 ? "item.quatero.technique_book.tip"
                : "item.quatero.grade_talisman.tip").method_27692(class_124.field_1080));
            tip.add(class_2561.method_43471("msg.quatero.creative.only").method_27692(class_124.field_1063));
        }
    }

    public static final int BOOK = 0;
    public static final int GRADE = 1;
    /**
     * SKILL and TRAIT have no item of their own and can only arrive as kinds 2 and 3 in a PICK
     * packet.
     */
    public static final int SKILL = 2;
    public static final int TRAIT = 3;

    public static final class_2960 PICK = Quatero.id("creative_pick");

    /** Client screen hook; a no-op by default. */
    public static BiConsumer<Integer, class_1657> openScreen = (k, p) -> {};

    /** Applies a grade server-side; returns a failure message, or null on success. */
    public interface GradeSetter { @Nullable class_2561 set(class_3222 p, int grade); }
    public interface SkillSetter { boolean set(class_3222 p, String skill, boolean on); }
    public interface SkillGetter { boolean has(class_3222 p, String skill); }
    /**
     * These defaults refuse the grade and trait changes with a message and make skill changes fail
     * silently.
     */
    public static GradeSetter gradeSetter = (p, g) -> class_2561.method_43471("msg.quatero.creative.grade_off");
    public static SkillSetter skillSetter = (p, s, on) -> false;
    public static SkillGetter skillGetter = (p, s) -> false;
    public interface TraitSetter { @Nullable class_2561 set(class_3222 p, String trait, boolean on); }
    public static TraitSetter traitSetter = (p, t, on) -> class_2561.method_43471("msg.quatero.creative.trait_off");

    /** Called after a technique is set through the book. */
    public static BiConsumer<class_3222, class_2960> techniqueChanged = (p, id) -> {};

    /**
     * Both items are registered during class initialization, with a stack size of 1 and the rarity
     * set here.
     */
    public static final class_1792 BOOK_ITEM = class_2378.method_10230(class_7923.field_41178, Quatero.id("technique_book"),
        new Tool(0, new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));
    public static final class_1792 GRADE_ITEM = class_2378.method_10230(class_7923.field_41178, Quatero.id("grade_talisman"),
        new Tool(1, new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    public static void init() {
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(e -> {
            e.method_45421(BOOK_ITEM);
            e.method_45421(GRADE_ITEM);
        });
        ServerPlayNetworking.registerGlobalReceiver(PICK, (srv, p, h, buf, sender) -> {
            // The kind is read as a signed byte. Values other than 0 to 3 match no branch in pick
            // and do nothing. The value string is capped at 128 characters.
            int kind = buf.readByte();
            String val = buf.method_10800(128);
            srv.execute(() -> pick(p, kind, val));
        });
    }

    public static void pick(class_3222 p, int kind, String val) {
        // The creative check is repeated here because a PICK packet can arrive without the item
        // being used.
        if (!p.method_7337()) {
            p.method_7353(class_2561.method_43471("msg.quatero.creative.only").method_27692(class_124.field_1061), true);
            return;
        }
        if (kind == BOOK) {
            // An empty value means no technique, and Techniques.set receives null.
            @Nullable class_2960 id = val.isEmpty() ? null : class_2960.method_12829(val);
            // Checked server-side as well, against forged packets.
            if (id != null && !Techniques.selectable(id)) return;
            // techniqueChanged fires only when a technique is set, not when it is cleared.
            Techniques.set(p, id);
            if (id != null) techniqueChanged.accept(p, id);
            class_5250 name = id == null ? class_2561.method_43471("msg.quatero.creative.none")
                : class_2561.method_43471("technique." + id.method_12836() + "." + id.method_12832());
            p.method_7353(class_2561.method_43469("msg.quatero.creative.technique", name)
                .method_27692(class_124.field_1075), true);
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_17481, class_3419.field_15248, 1.0F, 1.0F);
        } else if (kind == SKILL) {
            // The value has the form "<name>:<flag>". A missing colon, or a colon at index 0,
            // makes pick return.
            int colon = val.indexOf(':');
            if (colon <= 0) return;
            String skill = val.substring(0, colon);
            // Only a value ending in ":1" gives true. For example, "nocd:1" passes true to
            // Cooldowns.set and shows the cooldown "off" message, while "nocd:0" passes false.
            boolean off = val.endsWith(":1");
            if (skill.equals("nocd")) {
                // Operators only.
                if (!p.method_5687(2)) {
                    p.method_7353(class_2561.method_43471("msg.quatero.creative.op_only")
                        .method_27692(class_124.field_1061), true);
                    return;
                }
                Cooldowns.set(p.method_5682(), off);
                p.method_7353(class_2561.method_43471(off ? "commands.quatero.cooldown.off"
                    : "commands.quatero.cooldown.on").method_27692(class_124.field_1075), true);
                return;
            }
            // When the setter returns false, pick stops without a message or sound.
            if (!skillSetter.set(p, skill, off)) return;
            p.method_7353(class_2561.method_43469(off ? "msg.quatero.creative.skill_on"
                : "msg.quatero.creative.skill_off", class_2561.method_43471("skill.quatero." + skill))
                .method_27692(class_124.field_1075), true);
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_17481,
                class_3419.field_15248, 1.0F, 1.2F);
        } else if (kind == TRAIT) {
            // Operators only.
            int colon = val.indexOf(':');
            // Format is checked before permission, so a malformed trait value returns silently
            // even for a non-operator.
            if (colon <= 0) return;
            if (!p.method_5687(2)) {
                p.method_7353(class_2561.method_43471("msg.quatero.creative.op_only")
                    .method_27692(class_124.field_1061), true);
                return;
            }
            // The trait name is the text before the first colon, and the flag is true only for
            // ":1".
            class_2561 err = traitSetter.set(p, val.substring(0, colon), val.endsWith(":1"));
            if (err != null) {
                p.method_7353(err.method_27661().method_27692(class_124.field_1061), true);
                return;
            }
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_17481,
                class_3419.field_15248, 1.0F, 1.3F);
        } else if (kind == GRADE) {
            int grade;
            // A non-numeric value is ignored silently, and values outside 0 to 6, such as "7" or
            // "-1", are also rejected.
            try { grade = Integer.parseInt(val); } catch (NumberFormatException e) { return; }
            if (grade < 0 || grade > 6) return;
            class_2561 err = gradeSetter.set(p, grade);
            if (err != null) {
                // The setter's message is styled red on a copy made by method_27661 before it is
                // shown.
                p.method_7353(err.method_27661().method_27692(class_124.field_1061), true);
                return;
            }
            p.method_7353(class_2561.method_43469("msg.quatero.creative.grade",
                class_2561.method_43471("grade.quatero." + grade))
                .method_27692(class_124.field_1065), true);
            // A success message naming "grade.quatero.<n>" is shown first, then a sound plays at
            // volume 0.6 and pitch 1.2.
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_14709, class_3419.field_15248, 0.6F, 1.2F);
        }
    }
}
