/*
 * Keeps one per-world record: the uuid and name of the single six-eyes holder, where an empty uuid
 * means the slot is free, plus a map of owed amounts per uuid. fromNbt and method_75 convert these
 * fields to and from a class_2487, and get loads or creates the instance under ID through the
 * server's method_30002 storage. Every mutator calls method_80 after it changes state.
 */
package net.quatero.trait;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

/** 世界に 1 つ：六眼の保持者の台帳と、精算待ちの取り分。
 *  保持者が解放するまで、六眼は「空き」にならない。 */
public final class TraitState extends class_18 {
    public static final String ID = "quatero_traits";

    /** 保持者の uuid。空＝空き。 */
    public String sixEyes = "";
    public String sixEyesName = "";
    /** 精算待ちの取り分。uuid → 取り分 */
    public final Map<String, Integer> owed = new LinkedHashMap<>();

    public static TraitState fromNbt(class_2487 n) {
        TraitState s = new TraitState();
        s.sixEyes = n.method_10558("sixEyes");
        s.sixEyesName = n.method_10558("sixEyesName");
        class_2487 o = n.method_10562("owed");
        // Only positive amounts are loaded, so zero or negative entries disappear on reload.
        for (String id : o.method_10541())
            if (o.method_10550(id) > 0) s.owed.put(id, o.method_10550(id));
        return s;
    }

    public class_2487 method_75(class_2487 n) {
        n.method_10582("sixEyes", sixEyes);
        n.method_10582("sixEyesName", sixEyesName);
        class_2487 o = new class_2487();
        for (var en : owed.entrySet())
            if (en.getValue() > 0) o.method_10569(en.getKey(), en.getValue());
        n.method_10566("owed", o);
        return n;
    }

    public static TraitState get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(TraitState::fromNbt, TraitState::new, ID);
    }

    public boolean sixEyesFree() { return sixEyes.isEmpty(); }
    public void setSixEyes(String uuid, String name) {
        sixEyes = uuid; sixEyesName = name; method_80();
    }
    public void owe(String uuid, int amount) {
        // merge adds onto any existing amount: owe(u, 3) then owe(u, 2) leaves 5.
        owed.merge(uuid, amount, Integer::sum); method_80();
    }
    /** 精算。取り分を返して消す */
    public int takeOwed(String uuid) {
        // Removing the entry settles it, and method_80 runs only if there was something to remove.
        // An unknown uuid returns 0.
        Integer v = owed.remove(uuid);
        if (v != null) method_80();
        return v == null ? 0 : v;
    }
}
