/*
 * Serialises the Ten Shadows panel state on the server and parses it back into a flat Data holder
 * on the client. write() emits one fixed block per Shikigami value in enum order, then a fixed
 * tail of caster fields. read() must consume the same fields with the same widths and in the same
 * order, so any change to one side has to be mirrored in the other. read() loops ShadowData.KINDS
 * times, so that count must equal the number of Shikigami values.
 */
package net.quatero.technique.megumi;

import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_3532;

/** The Ten Shadows panel sync: shikigami states and the caster's technique state. */
public final class TenShadowsSync {
    private TenShadowsSync() {}

    // kind bytes on the wire
    public static final int K_READY = 0, K_OUT = 1, K_BROKEN = 2;
    /**
     * These are the values of the per-shikigami state byte. write() takes the first case that
     * applies, in this order: untamed, lost, out, broken, wait, then ready.
     */
    public static final int K_LOST = 3, K_UNTAMED = 4, K_WAIT = 5;

    /** Writes a state byte, hp percent byte and seconds varint per shikigami, then the slots,
     *  dog stage, dive, weight, garden, ritual, Mahoraga hp, taming and Mahoraga eligibility. */
    static void write(class_1309 caster, TenShadowsTechnique.State s, ShadowData d, class_2540 b) {
        // Two clocks are in use: broken expiries are compared against worldTime, and cooldown
        // ready times against now().
        long now = TenShadowsTechnique.worldTime(caster), wall = TenShadowsTechnique.now(caster);
        TenShadowsConfig cf = MegumiModule.CONFIG;
        for (Shikigami sh : Shikigami.values()) {
            // Stored hp is a fraction of full health, so 0.75 becomes 75.
            int hp = Math.round(d.hp[sh.ordinal()] * 100f);
            int state, secs = 0;
            if (!d.isTamed(sh)) state = K_UNTAMED;
            else if (d.isLost(sh)) state = K_LOST;
            else if (TenShadowsTechnique.out(caster, sh)) {
                state = K_OUT;
                // a summoned shikigami reports its live health instead of the stored one
                class_1309 live = sh == Shikigami.MAHORAGA ? s.mahoraga : s.out[sh.ordinal()];
                // Gives live health as a percentage, with max health floored at 1 to avoid
                // dividing by zero. For example, 15 of 30 gives 50.
                if (live != null) hp = Math.round(live.method_6032() * 100f / Math.max(1f, live.method_6063()));
            }
            else if (d.broken[sh.ordinal()] > now) { state = K_BROKEN; secs = (int) ((d.broken[sh.ordinal()] - now) / 20); }
            else {
                // Only Serpent, Elephant and Mahoraga have a cooldown slot. Every other kind gets
                // 0 here and so always falls through to K_READY.
                long wait = sh == Shikigami.SERPENT ? s.ready[TenShadowsTechnique.CD_SERPENT] : sh == Shikigami.ELEPHANT ? s.ready[TenShadowsTechnique.CD_ELEPHANT] : sh == Shikigami.MAHORAGA ? s.ready[TenShadowsTechnique.CD_MAHORAGA] : 0;
                // Rounds the seconds up: 21 ticks left gives (21 + 19) / 20 = 2, so the panel
                // never shows 0 while still waiting. Broken seconds above are truncated instead.
                if (wait > wall) { state = K_WAIT; secs = (int) ((wait - wall + 19) / 20); }
                else state = K_READY;
            }
            b.writeByte(state);
            // Clamped to 0..100 so the value fits the byte even when live health exceeds max
            // health.
            b.writeByte(class_3532.method_15340(hp, 0, 100));
            b.method_10804(Math.max(0, secs));
        }
        b.writeByte(TenShadowsTechnique.slotsUsed(caster));
        b.writeByte(TenShadowsTechnique.slotsMax(caster));
        b.writeByte(TenShadowsTechnique.dogStage(d));
        // Sends -1 when not diving; otherwise the remaining dive ticks, floored at 0.
        b.method_10804(s.diving ? Math.max(0, cf.tsDiveMaxTicks - s.diveT) : -1);
        b.writeByte(d.weight());
        // Sends 0 when there is no garden or when method_31481() is true for it.
        b.method_10804(s.garden != null && !s.garden.method_31481() ? s.garden.left() : 0);
        Ritual r = s.ritual;
        // Stage 2 sends 2, stage 1 sends 3, and any other stage sends 1.
        b.writeByte(r == null ? 0 : r.stage() == 2 ? 2 : r.stage() == 1 ? 3 : 1); // 0 none, otherwise by ritual stage
        b.method_10804(r == null ? 0 : Math.max(0, r.remaining()));
        // Mahoraga hp: the ritual's, else the one being tamed, else the summoned one
        MahoragaEntity mh = r != null ? r.mahoraga()
                : s.tame != null && s.tame.beast() instanceof MahoragaEntity tm ? tm : s.mahoraga;
        // Uses the same percentage formula as the live shikigami. It sends 0 when there is no
        // candidate Mahoraga or when method_31481() is true for it.
        b.writeByte(mh == null || mh.method_31481() ? 0 : Math.round(mh.method_6032() * 100f / Math.max(1f, mh.method_6063())));
        // 255 is the marker for no taming in progress.
        b.writeByte(s.tame == null ? 255 : s.tame.kind().ordinal());
        b.method_10804(s.tame == null ? 0 : Math.max(0, (cf.tsTameMaxTicks - s.tame.ticks()) / 20));
        b.writeBoolean(Taming.mahoragaEligible(caster));
    }

    /**
     * Client-side decoded copy of one packet. The defaults hold only until read() overwrites every
     * field.
     */
    public static final class Data {
        public final int[] state = new int[ShadowData.KINDS], hp = new int[ShadowData.KINDS], secs = new int[ShadowData.KINDS];
        public int slotsUsed, slotsMax = 3, dogStage, diveLeft = -1, weight, gardenLeft, ritual, ritualLeft, mahoHp, tameKind = 255, tameSecs;
        public boolean mahoGate;
    }

    public static Data read(class_2540 b) {
        Data d = new Data();
        for (int i = 0; i < ShadowData.KINDS; i++) {
            // readByte is signed, but state values stay at 5 or below and hp is clamped to 0..100,
            // so no masking is needed here.
            d.state[i] = b.readByte(); d.hp[i] = b.readByte(); d.secs[i] = b.method_10816();
        }
        d.slotsUsed = b.readByte(); d.slotsMax = b.readByte(); d.dogStage = b.readByte();
        d.diveLeft = b.method_10816(); d.weight = b.readByte(); d.gardenLeft = b.method_10816();
        d.ritual = b.readByte(); d.ritualLeft = b.method_10816(); d.mahoHp = b.readByte();
        // Unlike the other bytes, the tame kind is masked with 0xff, so the 255 marker decodes as
        // 255 instead of -1.
        d.tameKind = b.readByte() & 0xff; d.tameSecs = b.method_10816(); d.mahoGate = b.readBoolean();
        return d;
    }
}
