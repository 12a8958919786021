/*
 * Decodes the old data record so migrate can copy its fields into JujutsuData, GambleState and the
 * DOMAIN_RETURN attachment, then log what it moved. migrate removes the old attachment before
 * copying, so any later call finds null and returns at once. Every field has a default in CODEC,
 * so records with missing keys still decode.
 */
package net.quatero.technique.quatero;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * 旧 {@code quatero:data}。{@link #migrate} が新しい保存先へ写すためだけに残す。
 */
public class QuateroData {
    public boolean granted;
    public float ce;
    public Spin.Machine machine = Spin.Machine.NORMAL;
    public int jitanLeft;
    public int spins;
    public int burnout;

    public int round, roundNo;

    // 回転域展開から戻るときの帰り先。
    public String returnDim = "";
    /**
     * Coordinates paired with returnDim; migrate copies them only when returnDim is non-empty.
     */
    public double rx, ry, rz;

    public static final Codec<QuateroData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.BOOL.optionalFieldOf("granted", false).forGetter(d -> d.granted),
        Codec.FLOAT.optionalFieldOf("ce", 0f).forGetter(d -> d.ce),
        Codec.STRING.optionalFieldOf("machine",  "NORMAL").forGetter(d -> d.machine.name()),
        Codec.INT.optionalFieldOf("jitan", 0).forGetter(d -> d.jitanLeft),
        Codec.INT.optionalFieldOf("spins", 0).forGetter(d -> d.spins),
        Codec.INT.optionalFieldOf("burnout", 0).forGetter(d -> d.burnout),
        Codec.INT.optionalFieldOf("round", 0).forGetter(d -> d.round),
        Codec.INT.optionalFieldOf("roundNo", 0).forGetter(d -> d.roundNo),
        Codec.STRING.optionalFieldOf("returnDim", "").forGetter(d -> d.returnDim),
        Codec.DOUBLE.optionalFieldOf("rx", 0d).forGetter(d -> d.rx),
        Codec.DOUBLE.optionalFieldOf("ry", 0d).forGetter(d -> d.ry),
        Codec.DOUBLE.optionalFieldOf("rz", 0d).forGetter(d -> d.rz)
    ).apply(i, (granted, ce, machine, jitan, spins, burnout, round, roundNo,
                returnDim, rx, ry, rz) -> {
        QuateroData d = new QuateroData();
        d.granted = granted; d.ce = ce;
        d.jitanLeft = jitan; d.spins = spins; d.burnout = burnout;
        d.round = round; d.roundNo = roundNo;
        d.returnDim = returnDim; d.rx = rx; d.ry = ry; d.rz = rz;
        // Goes through GambleState.machine, so an unknown machine name becomes NORMAL.
        d.machine = GambleState.machine(machine);
        return d;
    }));

    /** 旧 {@code quatero:data} を新ランタイム側へ写す。誰の情報を移したかをログで追えるようにする。 */
    public static void migrate(net.minecraft.class_3222 player) {
        // removeAttached detaches and returns the old value; null means there is nothing to
        // migrate.
        QuateroData legacy = player.removeAttached(QuateroModule.LEGACY_DATA);
        if (legacy == null) return;

        net.quatero.jujutsu.JujutsuData base = player.getAttachedOrCreate(net.quatero.Quatero.JUJUTSU);
        // Sets the technique to QuateroTechnique.ID when granted, and to null otherwise.
        base.technique = legacy.granted ? net.quatero.technique.quatero.QuateroTechnique.ID : null;
        base.ce = legacy.ce;
        base.burnout = legacy.burnout;

        GambleState st = net.quatero.technique.quatero.QuateroTechnique.state(player);
        st.machine = legacy.machine;
        st.jitanLeft = legacy.jitanLeft;
        st.spins = legacy.spins;
        st.round = legacy.round;
        st.roundNo = legacy.roundNo;

        // An empty returnDim, which is also the codec default, leaves any existing DOMAIN_RETURN
        // untouched.
        if (!legacy.returnDim.isEmpty())
            player.setAttached(net.quatero.Quatero.DOMAIN_RETURN,
                new net.quatero.domain.DomainManager.Return(legacy.returnDim, legacy.rx, legacy.ry, legacy.rz));

        // Read back for the log, so it shows whichever return attachment the player holds, whether
        // or not it was set above.
        net.quatero.domain.DomainManager.Return ret =
            player.getAttached(net.quatero.Quatero.DOMAIN_RETURN);
        net.quatero.Quatero.LOG.info(
            "quatero:data を移行した: {} technique={} ce={} burnout={} machine={} jitan={} spins={} round={} roundNo={} return={}",
            player.method_7334().getName(), base.technique, base.ce, base.burnout,
            st.machine, st.jitanLeft, st.spins, st.round, st.roundNo, ret);
    }
}
