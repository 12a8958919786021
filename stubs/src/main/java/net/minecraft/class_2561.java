// Stand-in for Minecraft's Text (net.minecraft.text.Text), for the build and the start example: literal or translatable text with siblings, read as a plain string.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

public interface class_2561 extends Message, class_5348 {
    static class_5250 method_43470(String text) { return new class_5250(text, null, null); }
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }
    static class_5250 method_43473() { return method_43470(""); }

    class_2583 method_10866();

    List<class_2561> method_10855();

    /** This text's own content as a string, without its siblings. */
    String asOwnString();

    /** The whole text as a plain string: its content, then each sibling's. */
    @Override default String getString() {
        StringBuilder out = new StringBuilder(asOwnString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    class_5250 method_27661();
}
