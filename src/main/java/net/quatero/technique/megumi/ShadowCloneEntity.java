/*
 * A decoy mob that lives only as long as its owner. On each server tick it lures mobs that target
 * the owner, picks a foe from its own target or the owner's attacker, walks back to the owner when
 * it has no foe, and strikes the foe at close range on a cooldown. The owner is kept as a UUID for
 * lookups and saved data, with the entity id mirrored in tracked data for clients; setOwner must
 * be called, or the clone discards itself on its first tick.
 */
package net.quatero.technique.megumi;

import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_7924;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

public class ShadowCloneEntity extends class_1314 {
    private static final class_2940<Integer> OWNER = class_2945.method_12791(ShadowCloneEntity.class, class_2943.field_13327);

    @Nullable UUID owner;
    /**
     * Ticks until the next melee hit; it is set to 16 after each strike.
     */
    int hitCd;

    public ShadowCloneEntity(class_1299<? extends class_1314> t, class_1937 lv) {
        super(t, lv);
        field_6194 = 0;
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 10)
                .method_26868(class_5134.field_23719, 0.32)
                .method_26868(class_5134.field_23721, 3)
                .method_26868(class_5134.field_23717, 24);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(OWNER, -1);
    }

    public int ownerId() { return field_6011.method_12789(OWNER); }

    void setOwner(class_1309 o) {
        owner = o.method_5667();
        field_6011.method_12778(OWNER, o.method_5628());
    }

    @Nullable
    private class_1309 owner() {
        if (owner == null || !(method_37908() instanceof class_3218 sl)) return null;
        return sl.method_14190(owner) instanceof class_1309 l && l.method_5805() ? l : null;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        class_1309 o = owner();
        // An owner that is absent, dead or not loaded discards the clone at once.
        if (o == null) { method_31472(); return; }
        if (hitCd > 0) hitCd--;
        // Every second, mobs chasing the owner may switch onto the clone.
        if (field_6012 % 20 == 0) {
            // Once a second, each mob within 16 blocks that targets the owner has a one-in-two
            // chance to switch to the clone; shikigami are left alone.
            for (class_1308 mob : method_37908().method_8390(class_1308.class, method_5829().method_1014(16.0),
                    m -> m.method_5968() == o && !(m instanceof ShikigamiEntity))) {
                if (field_5974.method_43056()) mob.method_5980(this);
            }
        }
        class_1309 foe = method_5968();
        // The current target is dropped if it is dead or not a valid foe for the owner. The
        // owner's last attacker replaces it only if it also passes validFoe; otherwise the target
        // is cleared.
        if (foe == null || !foe.method_5805() || !TenShadowsTechnique.validFoe(o, foe)) {
            foe = o.method_6065() != null && TenShadowsTechnique.validFoe(o, o.method_6065()) ? o.method_6065() : null;
            method_5980(foe);
        }
        if (foe == null) {
            // With no foe, the clone walks back only when it is more than 3 blocks from the owner
            // (squared distance 9).
            if (method_5858(o) > 9.0) method_5942().method_6335(o, 1.0);
            return;
        }
        method_5942().method_6335(foe, 1.1);
        method_5988().method_6226(foe, 30, 30);
        // It strikes within 2.2 blocks once the cooldown is spent, as both the direct and the
        // causing entity of the damage.
        if (hitCd <= 0 && method_5739(foe) < 2.2) {
            method_6104(class_1268.field_5808);
            Combat.markCombat(this);
            foe.method_5643(new class_1282(method_37908().method_30349().method_30530(class_7924.field_42534)
                    .method_40290(class_8111.field_42360), this, this), MegumiModule.CONFIG.tsCloneDamage);
            hitCd = 16;
        }
    }

    @Override
    public void method_6078(class_1282 src) {
        super.method_6078(src);
        if (method_37908() instanceof class_3218 sl)
            TenShadowsNet.fxNear(sl, method_19538(), 64, TenShadowsNet.FX_DECOY, method_5628(), b -> TenShadowsNet.pos(b, method_19538().method_1031(0, 1, 0)));
    }

    @Override
    protected void method_6108() {
        // On the server the body is removed as soon as this death update runs, replacing the
        // inherited handling.
        if (!method_37908().field_9236) method_5650(class_1297.class_5529.field_26998);
    }

    public boolean method_17326() { return true; }

    protected boolean method_27071() { return false; }

    @Override
    public boolean method_31746() { return false; }

    @Override
    public void method_5652(class_2487 t) {
        super.method_5652(t);
        // If the summonmove switch is on, no owner is saved, so a reloaded clone has no owner and
        // discards itself.
        if (owner != null && !FbBreak.on("summonmove")) t.method_25927("QuateroOwner", owner);
    }

    @Override
    public void method_5749(class_2487 t) {
        super.method_5749(t);
        if (t.method_25928("QuateroOwner")) owner = t.method_25926("QuateroOwner");
    }

}
