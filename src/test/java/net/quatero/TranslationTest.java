package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static net.quatero.Started.HOST;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.class_1074;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.quatero.client.ui.MoveNameHud;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Gates;
import net.quatero.survival.Shop;
import net.quatero.survival.mission.Offer;
import net.quatero.survival.party.Parties;
import net.quatero.trait.Trait;
import net.quatero.trait.Traits;
import org.junit.jupiter.api.Test;

class TranslationTest {
    // commands.quatero.cooldown.reset from assets/quatero/lang/en_us.json, its %s filled with the count.
    @Test
    void feedbackArrivesTranslatedWithItsArguments() {
        List<String> out = HOST.run("jjk cooldown reset @s");
        assertEquals("Reset the cooldowns of 1 player(s).", out.get(out.size() - 1));
    }

    // Every key the code can build has a text: the whole keys written in the sources, and the keys joined from the
    // techniques' slots and features, the curse grades and the mod's registered entity types, items and blocks.
    @Test
    void everyKeyTheCodeCanBuildHasAText() throws Exception {
        Set<String> keys = new TreeSet<>();
        // A whole key in a literal that is not the head of a join (a literal followed by +), outside comments.
        Pattern whole = Pattern.compile("\"([a-z_]+\\.quatero\\.[A-Za-z0-9_.]*[A-Za-z0-9])\"(?!\\s*\\+)");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
                for (String line : Files.readAllLines(f))
                    if (!line.trim().startsWith("//") && !line.trim().startsWith("*"))
                        for (Matcher m = whole.matcher(line); m.find(); ) keys.add(m.group(1));
        }
        // message.quatero.deny.<why>: the reason a blood pack's fill is refused (BloodPackItem.fillDenied).
        keys.add("message.quatero.deny.blood_fill_low");
        keys.add("technique.quatero."); // a vessel's technique where it has none (Hop)
        for (class_2960 t : Techniques.ids()) {
            keys.add("technique.quatero." + t.method_12832());
            for (Technique.Slot s : Technique.Slot.values()) {
                keys.add(MoveNameHud.key(t, s.ordinal(), false));
                keys.add(MoveNameHud.key(t, s.ordinal(), true));
                keys.add(Gates.moveName(t, s, true).getString());
            }
        }
        for (String f : Gates.FEATURES.keySet())
            keys.add("help.quatero." + new class_2960(f.substring(0, f.indexOf('#'))).method_12832() + ".feature." + f.substring(f.indexOf('#') + 1));
        for (Spirits.Grade g : Spirits.Grade.values()) keys.add("screen.quatero.terminal.beast.grade." + g.ordinal());
        for (Trait t : Trait.values())
            for (boolean on : new boolean[] {true, false}) { keys.add(t.key()); keys.add(Traits.textKey(t, on, false)); keys.add(Traits.textKey(t, on, true)); }
        for (Shop.Result r : Shop.Result.values()) if (r != Shop.Result.OK) keys.add(r.key());
        for (Offer.Reason r : Offer.Reason.values()) keys.add(r.key());
        // A text whose key has none shows the key.
        for (Parties.Result r : Parties.Result.values()) keys.add(r.text().getString());
        for (var e : class_7923.field_41177) if (class_7923.field_41177.method_10221(e).method_12836().equals("quatero")) keys.add(e.method_5882());
        for (var i : class_7923.field_41178) if (class_7923.field_41178.method_10221(i).method_12836().equals("quatero")) keys.add(i.getTranslationKey());
        for (var b : class_7923.field_41175) if (class_7923.field_41175.method_10221(b).method_12836().equals("quatero")) keys.add(b.getTranslationKey());
        keys.removeIf(k -> class_1074.method_4663(k) || !k.matches("[a-z_]+\\.quatero\\.[\\w.]*"));
        assertEquals(Set.of(), keys);
    }
}
