/*
 * Holds the copy technique's tunable values as mutable public fields, with each initializer as the
 * default. This covers the technique, the Rika summon, the NPC variant and related moves. No field
 * reads another field; only fullTicks() and waitTicks() compute anything, choosing a duration from
 * rikaPreset. The shared instance is reached as OkkotsuModule.CONFIG. CopyDamage.hurt reads
 * loveBeamPvpCap from it, and CopyHudState.send reads waitTicks() and katanaCracksMax.
 */
package net.quatero.technique.okkotsu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quatero.QuateroConfig;

public final class CopyConfig {
    /**
     * This class applies no unit conversion. Only values written as N * 20 further down show their
     * unit: seconds counted at Minecraft's 20 ticks per second.
     */
    public int copyBlockDamage = 1;
    public float copyCastInterruptDamage = 6f;
    public float summonInterruptDamage = 8f;
    public float slashDamage = 7f;
    public float slashCost = 30f;
    public float slashReach = 3.8f;
    public float slashArc = 120f;
    public int slashCooldown = 10;
    public int chargeMin = 10;
    public int chargeFull = 30;
    public int chargeCooldown = 30;
    public float chargeBase = 8f;
    public float chargePerQ = 8f;
    public float waveBase = 6f;
    public float wavePerQ = 6f;
    public float waveRange = 16f;
    public float waveSpeed = 1.6f;
    public float chargeCost = 60f;
    public float chargeCostPerQ = 80f;
    public float plungeRange = 10f;
    public float plungeStab = 12f;
    public float plungeRing = 5f;
    public float plungeRadius = 3f;
    public float plungeCost = 90f;
    public int plungeCooldown = 80;
    public float armDamage = 10f;
    public float armReach = 6f;
    public float armSlam = 4f;
    public float armCost = 60f;
    public int armCooldown = 40;
    public int handsTicks = 20;
    public int handsCooldown = 120;
    public float handsTechMul = 0.10f;
    public float handsMeleeMul = 0.30f;
    public float handsCounter = 10f;
    public float handsCounterAt = 8f;
    public float handsCost = 80f;
    public float rctOtherHeal = 8f;
    public float rctOtherHealFrac = 0.15f;
    public float rctPositive = 10f;
    public float rctCurseMul = 2f;
    public float rctUndeadMul = 1.5f;
    public float rctOtherCost = 150f;
    public float rctReach = 4f;
    public int rctOtherCooldown = 60;
    public float rctSelfHeal = 6f;
    public float rctSelfRegen = 2f;
    public float rctSelfCost = 200f;
    public int rctSelfCooldown = 80;
    /**
     * These defaults are 1800 and 1200 ticks. They only take effect when rikaPreset is neither
     * "canon" nor "short"; fullTicks() and waitTicks() replace them otherwise.
     */
    public int rikaFullTicks = 90 * 20;
    public int rikaCooldown = 60 * 20;
    public int rikaDefeatedCooldown = 120 * 20;
    public int rikaFistEvery = 30;
    public int rikaBlastEvery = 160;
    public int rikaGuardEvery = 120;
    public float rikaRegenMul = 3f;
    public float rikaHp = 600f;
    public float rikaArmor = 12f;
    public float rikaToughness = 6f;
    public float rikaFist = 6f;
    public float rikaBlast = 8f;
    public float rikaGuardShare = 0.7f;
    public boolean rikaSubtitles = true;
    /**
     * This is compared with equals on string literals. A null or unrecognised value, including the
     * default "standard", therefore falls through to rikaFullTicks and rikaCooldown.
     */
    public String rikaPreset = "standard";
    public float doItHit = 6f;
    public float doItCost = 100f;
    public int doItCooldown = 80;
    public float biteDamage = 9f;
    public float biteCost = 120f;
    public float remainsRange = 16f;
    public int biteCooldown = 100;
    public int remainsTicks = 600;

    /**
     * Map.of builds an immutable map, and copying it into a LinkedHashMap makes the field editable
     * at runtime. Keys are namespaced technique id strings, the same form used by copyCostMul,
     * copyHpGate and copyImbueMul.
     */
    public Map<String, Integer> copyWeights = new LinkedHashMap<>(Map.of(
            "quatero:projection", 1,
            "quatero:blood_manipulation", 1,
            "quatero:ten_shadows", 2,
            "quatero:cursed_spirit_manipulation", 2,
            "quatero:volcano", 2,
            "quatero:tide", 2,
            "quatero:shrine", 3,
            "quatero:limitless", 3,
            "quatero:star_rage", 2));
    public Map<String, Float> copyCostMul = new LinkedHashMap<>(Map.of(
            "quatero:projection", 1.15f,
            "quatero:blood_manipulation", 1.15f,
            "quatero:ten_shadows", 1.25f,
            "quatero:cursed_spirit_manipulation", 1.25f,
            "quatero:volcano", 1.25f,
            "quatero:tide", 1.25f,
            "quatero:shrine", 1.40f,
            "quatero:limitless", 2.00f,
            "quatero:star_rage", 1.25f));
    /**
     * Only three ids have an entry here, so a lookup for any other technique id finds nothing.
     */
    public Map<String, Float> copyHpGate = new LinkedHashMap<>(Map.of(
            "quatero:shrine", 0.5f,
            "quatero:limitless", 0.25f,
            "quatero:star_rage", 0.5f));
    public List<Integer> copySlots = List.of(0, 0, 0, 0, 2, 3, 5);
    public int copySlotsUngraded = 5;
    public float copyOutputMul = 0.85f;
    public int bindUsesPerBite = 2;
    public int weaveTicks = 4;
    public int returnTicks = 2;
    public int copyBurnTicks = 60;
    public int releaseCardTicks = 200;
    /**
     * This includes "quatero:copy" itself. Like copySlots, it is a List.of value, so it can only
     * be replaced as a whole, never edited in place.
     */
    public List<String> copyExcluded = List.of(
            "quatero:idle_death_gamble",
            "quatero:copy",
            "quatero:transplant",
            "quatero:cursed_speech");
    public boolean allyOffer = true;
    public float allyOfferHp = 6f;
    /**
     * 600 * 20 is 12000 ticks, which is ten minutes.
     */
    public int allyOfferDebuffTicks = 600 * 20;
    public float loveCost = 500f;
    public float loveBase = 12f;
    public float lovePerQ = 12f;
    public float loveRange = 48f;
    public float loveRadius = 0.8f;
    public float loveRadiusPerQ = 0.8f;
    /**
     * CopyDamage.hurt applies this cap to a PURE_LOVE hit only when the victim is a player. With
     * this default, a requested 40 becomes 18, while 12 passes unchanged.
     */
    public float loveBeamPvpCap = 18f;
    public float lovePush = 2f;
    public int loveMin = 20;
    public int loveFull = 60;
    public int loveCooldown = 600;
    public int allOutTicks = 80;
    public int allOutCooldown = 120 * 20;
    public float allOutDamage = 30f;
    public float allOutRadius = 2.6f;
    public float allOutHpFrac = 0.5f;
    public float allOutPush = 4f;
    public float jugonStopCost = 60f;
    public float jugonHaltCost = 80f;
    public float jugonBlastCost = 100f;
    public float jugonCrushCost = 110f;
    public float jugonSleepCost = 120f;
    public float jugonReturnCost = 100f;
    public float jugonDieCost = 300f;
    public int jugonStopCooldown = 40;
    public int jugonHaltCooldown = 80;
    public int jugonBlastCooldown = 60;
    public int jugonCrushCooldown = 100;
    public int jugonSleepCooldown = 200;
    public int jugonReturnCooldown = 200;
    public int jugonDieCooldown = 1200;
    public float jugonBlast = 8f;
    public float jugonCrush = 10f;
    public float jugonDie = 6f;
    public float jugonDieWeakHp = 40f;
    public int jugonStopTicks = 30;
    public int jugonSleepTicks = 60;
    public int jugonWord = 4;
    public float jugonBacklashMul = 0.6f;
    public int throatMax = 3;
    public int throatHealTicks = 30 * 20;
    public int throatMuteTicks = 10 * 20;
    /**
     * CopyHudState.send writes this right after the current crack count, as that count's maximum.
     */
    public int katanaCracksMax = 6;
    public int katanaRespawnTicks = 10 * 20;
    public int katanaRespawnTicksFull = 1 * 20;
    public float katanaMeleeBonus = 2f;
    public float katanaCurseMul = 1.3f;
    public float katanaGuardMul = 1.3f;
    public float ceRegenMul = 1.3f;
    public float rikaAutoGuardFrac = 0.3f;
    public float rikaAutoGuardDamage = 10f;
    public boolean rikaAutoGuard = true;
    public int rikaAutoGuardCooldown = 30 * 20;
    public float copyDomainCost = 700f;
    public float copyDomainRadius = 18f;
    public float copyStageRadius = 21f;
    public float copySureFrom = 0.03f;
    public float copySureTo = 0.06f;
    public float copyDrawCost = 40f;
    public float copyDomainBreakFrac = 0.5f;
    public float copyRefinement = 0.95f;
    public int copyDomainTicks = 15 * 20;
    public int copySureStart = 10;
    public int copySureEvery = 20;
    public int copyDrawCooldown = 16;
    public int copyDrawIdleTicks = 100;
    public int copyDomainHold = 6;

    /**
     * This uses the same key form as copyWeights, but the key set differs.
     * "quatero:idle_transfiguration" appears only here, while projection, ten_shadows and
     * cursed_spirit_manipulation have no entry.
     */
    public Map<String, Float> copyImbueMul = new LinkedHashMap<>(Map.of(
            "quatero:shrine", 0.25f,
            "quatero:volcano", 0.40f,
            "quatero:tide", 0.60f,
            "quatero:idle_transfiguration", 0.40f,
            "quatero:limitless", 0.30f,
            "quatero:blood_manipulation", 1.15f,
            "quatero:star_rage", 1.15f));
    public float copyImbueControlBlade = 0.5f;
    public int copyImbueFrameTicks = 4;
    public int copyBlocksPerTick = 120;

    /**
     * The eleven values are passed to the QuateroConfig.CombatProfile constructor by position, so
     * their meaning follows that constructor's parameter order.
     */
    public QuateroConfig.CombatProfile okkotsuNpcStats = new QuateroConfig.CombatProfile(
            600f, 9f, 8f, 4f, 0.6f, 0.33f, 0.42f, 0.55f, 0.85f, 0.15f, 0.3f);
    public float okkotsuNpcCeMax = 2000f;
    public float okkotsuNpcAggro = 0.6f;
    public float okkotsuNpcDamageMul = 1f;
    public List<String> okkotsuNpcCopies = List.of("quatero:shrine");
    public int okkotsuNpcCombo = 3;
    public float okkotsuNpcSummonHp = 0.7f;
    /**
     * 12 * 20, 45 * 20 and 15 * 20 in this block are 240, 900 and 300 ticks.
     */
    public int okkotsuNpcSummonAfter = 12 * 20;
    public int okkotsuNpcLoveGap = 45 * 20;
    public int okkotsuNpcLoveHold = 50;
    public int okkotsuNpcCopyTicks = 140;
    public int okkotsuNpcCopyUses = 3;
    public int okkotsuNpcCopyGap = 15 * 20;
    public float okkotsuNpcRctAt = 0.6f;
    public float okkotsuNpcRctBonus = 14f;
    public int okkotsuNpcRctGap = 120;
    public float okkotsuNpcStrongHp = 100f;
    public float okkotsuNpcDomainHp = 0.5f;
    public int okkotsuNpcDomainAfter = 15 * 20;
    public double okkotsuNpcDomainRange = 11.0;
    public List<String> okkotsuNpcImbueOrder = List.of(
            "quatero:shrine", "quatero:limitless", "quatero:volcano", "quatero:tide",
            "quatero:idle_transfiguration", "quatero:blood_manipulation",
            "quatero:star_rage", "quatero:projection");

    /**
     * "canon" gives 300 * 20 = 6000 ticks and "short" gives 1200. Anything else returns
     * rikaFullTicks, which is 1800 by default.
     */
    public int fullTicks() {
        return "canon".equals(rikaPreset) ? 300 * 20 : "short".equals(rikaPreset) ? 60 * 20 : rikaFullTicks;
    }

    /**
     * "canon" gives 1200 ticks, "short" gives 1600, and anything else returns rikaCooldown (1200
     * by default). So "short" shortens the full time but lengthens this wait.
     */
    public int waitTicks() {
        return "canon".equals(rikaPreset) ? 60 * 20 : "short".equals(rikaPreset) ? 80 * 20 : rikaCooldown;
    }
}
