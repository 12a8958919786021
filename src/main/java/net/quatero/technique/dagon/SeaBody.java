package net.quatero.technique.dagon;

import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_8103;

/** Shared "at sea" body rules: water buffs and sea regeneration. */
final class SeaBody {

    private SeaBody() {}

    static TideConfig cfg() { return DagonModule.CONFIG; }

    static void init() {}

    /** True when the living thing counts as "at sea" for passive benefits. */
    static boolean atSea(class_1309 e) {
        // Any one condition is enough; the order only decides which check short-circuits.
        if (e.method_5799() || e.method_5869()) return true;
        if (e.method_37908().method_8520(e.method_24515())
            || e.method_37908().method_8520(e.method_24515().method_10084())) return true;
        if (Puddles.onOwn(e)) return true;
        if (TideTechnique.inOwnDomain(e)) return true;
        return false;
    }

    static void tick(class_1309 e, JujutsuData jd, TideTechnique.State st) {
        if (e.method_5799() || e.method_5869()) {
            // keep the water buffs topped up and the air full
            if (e.field_6012 % 10 == 0 || !e.method_6059(class_1294.field_5927))
                e.method_6092(new class_1293(class_1294.field_5927, 40, 0, true, false, false));
            if (e.field_6012 % 10 == 0 || !e.method_6059(class_1294.field_5900))
                e.method_6092(new class_1293(class_1294.field_5900, 40, 0, true, false, false));
            e.method_5855(e.method_5748());
        }
        // A multiplier of 1 or less adds nothing. Otherwise only the part above 1 is added on top
        // of normal regen, capped at max(). For example, 1.5 adds half again.
        if (atSea(e) && cfg().seaRegenMul > 1) {
            boolean inDom = DomainManager.inAny(e) && !DomainManager.viewing(e);
            float add = jd.regen(inDom) * Combat.regenMul(e, inDom)
                * Techniques.regenScale(e) * (cfg().seaRegenMul - 1);
            jd.ce = Math.min(jd.max(), jd.ce + add);
        }
    }

    /** True if the damage is fall damage. */
    static boolean fallOf(class_1282 src) {
        return src.method_48789(class_8103.field_42250);
    }
}
