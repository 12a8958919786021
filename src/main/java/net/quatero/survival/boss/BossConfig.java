/*
 * Plain mutable tuning values for the curse bosses: a few shared settings at the top and one
 * nested group per boss, each public field with its default set inline, so a new instance is
 * complete without any loading step. BossCurse reads the live instance through Bosses.CONFIG and
 * uses multiRadius and multiHpPerPlayer in its one-time player-count scaling. The remaining fields
 * only hold numbers, and this class puts no logic on them.
 */
package net.quatero.survival.boss;

public final class BossConfig {
    public int dustTicks = 40;
    /** Extra boss HP fraction per additional player inside {@link #multiRadius}
     *  when the boss first ticks: a trio faces 2x. */
    public float multiHpPerPlayer = 0.5f;
    /**
     * Distance, in blocks, that the boss's bounding box is grown on every side when counting
     * players. Only living non-spectators count, the count runs once, and an owned boss skips it.
     * Example: Jogo's 500 max HP with four players becomes 500 * (1 + 0.5 * 3) = 1250, and current
     * health is reset to the same fraction of the new maximum.
     */
    public float multiRadius = 48f;

    public float domainBreakFrac = 0.25f;
    public int domainBreakLock = 400;

    /**
     * Each boss group is built here with its own defaults, so a fresh BossConfig starts with every
     * group filled.
     */
    public Jogo jogo = new Jogo();
    public Dagon dagon = new Dagon();
    public Geto geto = new Geto();
    public Naoya naoya = new Naoya();

    public static final class Jogo {
        public float hp = 500f;
        public float armor = 8f;
        public float toughness = 4f;
        public float speed = 0.30f;
        public float knockbackResist = 0.6f;
        public int xp = 120;
        public float fistDamage = 9f;

        public float seriousAt = 0.70f;
        public float climaxAt = 0.40f;
        public float npcAggro = 0.5f;

        public int paceMin = 30, paceMax = 52;
        public float npcPace = 1.0f, ragePace = 0.6f, domainPace = 0.7f;

        public float npcContempt = 0.35f;
        public int contemptMin = 30, contemptMax = 50;

        public float npcCeMax = 3000f;
        public float npcCeRegen = 4f;
        public int npcBurnoutTicks = 300;

        public float meteorHoldR = 10f;
        public float farChase = 16f;
        public float hopUp = 0.62f;
        public float hopUpHigh = 0.82f;
        public int hopCooldown = 16;
        public float meleeIn = 2.6f;

        public int rageHits = 3, rageWindow = 60;
        public float rageDomainHp = 0.55f;

        public int presignTicks = 20;
        public int signStagger = 30;
        public int signRetry = 300;
        public float crushRadius = 2.5f, crushDamage = 8f;
        public int crushCooldown = 220;

        public int points = 50;
        public int summonCooldown = 6000;
        public float summonCeFraction = 0.5f;
    }

    public static final class Dagon {
        public float hp = 400f;
        public float armor = 10f;
        public float toughness = 4f;
        public float speed = 0.26f;
        public float knockbackResist = 0.5f;
        public int xp = 120;
        public float fistDamage = 8f, kickDamage = 10f, kickKnock = 1.6f;

        public float seriousAt = 0.85f;
        public float climaxAt = 0.40f;

        public int domainAfter = 400;

        public float crabAt = 0.70f;

        public float npcAggro = 0.5f;
        public int paceMin = 26;
        public int paceMax = 46;
        public float npcPace = 1.0f;
        public float domainPace = 0.7f;
        public float stallMul = 2.5f;
        public int escapeHits = 4;
        public int escapeWindow = 40;
        public int shieldCrowd = 2;
        public int shieldHits = 3;
        public int shieldWindow = 40;
        public int burstReact = 6;
        public float burstHpFrac = 0.40f;
        public float waveMinDist = 10f, waveMaxDist = 20f;
        public int waveLineFoes = 2;
        public float npcContempt = 0.35f;
        public int contemptEvery = 220;
        public int bellyDelay = 12;
        public int retreatMax = 30;
        public float npcCeMax = 3000f;
        public float npcCeRegen = 4f;
        public int npcBurnoutTicks = 300;
        public boolean subtitles = true;
        public int ashTicks = 80;
        public float missionShare = 0.5f;
        public int points = 50;
        public int summonCooldown = 6000;
        public float summonCeFraction = 0.5f;

        public int pumpSpinTicks = 30;
        public int pumpRunTicks = 400;
        public float pumpHp = 20f;
        public float deepPowerMul = 1.25f;
        public float tideSlow = 0.3f;
    }

    public static final class Geto {
        public float hp = 600f;
        /**
         * Geto's share of 0.34 sits between Dagon's 0.5 and Naoya's 0.25.
         */
        public float missionShare = 0.34f;
        /**
         * Sixteen entries whose counts add up to 27; each string keeps the id, an equals sign and
         * a whole number.
         */
        public String[] stock = {            // "id=count" entries
            "rainbow_dragon=1", "fly_head=6", "fish_school=4", "face_grub=1",
            "teeth_pack=1", "big_mouth=2", "sky_ray=2", "hostage_taker=1",
            "spider_legs=1", "ink_squid=2", "insectoid=1", "bridge_mole=1",
            "daruma=1", "kuchisake=1", "lure_angler=1", "shell_brute=1"};
        /**
         * Each of these arrays holds three values, one per index; rushTicks starts at 0 while its
         * later entries are positive.
         */
        public int[] maxOut = {3, 4, 5};
        public int[] waveTicks = {400, 320, 260};
        public int[] waveSize = {3, 4, 5};
        public int waveCap = 9;
        public int firstWave = 160;
        public int[] rushTicks = {0, 340, 260};
        public int rushFirst = 80;
        public float rushSpeed = 0.8f;
        public float rushReach = 52f;
        public float rushHalfWidth = 4.5f;
        public float rushHeight = 2.6f;
        public float rushDamage = 8f;
        public float rushKnock = 1.25f;
        public float[] rushLanes = {6.5f, -3.5f};
        public int uzuHold = 110;
        public boolean wieldYuun = true;
        public float yuunFloor = 1.0f;
    }

    public static final class Naoya {
        public float hp = 560f;
        public float missionShare = 0.25f;
        /**
         * Flurry and subsonic default to 1 and story and tanto to 2; these are whole numbers,
         * unlike the fractional health thresholds used by Jogo and Dagon.
         */
        public int flurryStage = 1;
        public int subsonicStage = 1;
        public int storyStage = 2;
        public int tantoStage = 2;
        public int tantoAnswers = 1;
        public boolean shojiTear = true;
        public float endSlide = 3f;
        public int endSlideTicks = 14;
        public boolean firstKillPattern = true;
    }

}
