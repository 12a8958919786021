package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.CombatGoal;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.sukuna.SukunaTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1399;
import net.minecraft.class_1400;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Okkotsu NPC. Drives the {@link CopyTechnique} inputs directly, the same way a
 * player would, choosing each move from the {@link OkkotsuNpcBrain} table. This
 * class builds the brain's {@code View} from live state plus per-entity memory
 * and records back into that memory what actually fired.
 */
public class OkkotsuEntity extends JujutsuNpc
{
  /** Per-entity memory: cooldown stamps the techniques don't expose, plus stat
   *  counters. Dropped when the entity is killed. */
  public static final class Mem
  {
    /**
     * The Long.MIN_VALUE / 4 stamps make every "now - stamp >= gap" check pass from the first tick
     * without overflow. For example, now = 0 gives 0 - (Long.MIN_VALUE / 4) = 2305843009213693952.
     * A plain Long.MIN_VALUE would wrap to a negative gap. lentAt instead uses -1, because it is
     * tested with < 0 as "no lend active".
     */
    public long lastLoveAt = Long.MIN_VALUE / 4, lastRctAt = Long.MIN_VALUE / 4, lastCopyEnd = Long.MIN_VALUE / 4,
        lastPullAt = Long.MIN_VALUE / 4, lastIssenAt = Long.MIN_VALUE / 4, comboEndAt = Long.MIN_VALUE / 4, domainTryAt = Long.MIN_VALUE / 4, lentAt = -1;
    public int fightTicks, noTarget, combo, lentUses; public boolean domainUsed, domainOpen, signSeen;
    public long relR = -1, relH = -1; // deferred release ticks for the charge hold (R) and the summon/Love hold (H); -1 = none pending
    public int statIssens, statComboMax, statCharges, statPlunges, statArms, statSummons, statDoIts, statLoves, statCopyOn, statKai, statHachi, statRct, statSigns, statDomains, statPulls, statFists, statOther, statFightTicks, statBandTicks, statCloseTicks, statFarTicks;
    public float statHealed;
  }

  /**
   * Shared by all instances and keyed by UUID. Entries leave only through method_5650 under the
   * reason it checks, or through clearAll().
   */
  static final Map<UUID, Mem> MEM = new HashMap<>();

  /**
   * Any lookup creates an entry, even for an id that is never removed later.
   */
  public static Mem mem(UUID id) { return MEM.computeIfAbsent(id, k -> new Mem()); }
  static void clearAll() { MEM.clear(); }

  /** Goal timers and cooldowns. */
  private int skillCd = 10, commitT, backoffT, dodgeCd; private boolean closeNow;
  private OkkotsuNpcBrain.Tuning tn;

  public OkkotsuEntity(class_1299<? extends OkkotsuEntity> type, class_1937 world) { super(type, world); this.method_5946(class_1304.field_6173, 0.0F); }

  static CopyConfig cfg() { return OkkotsuModule.CONFIG; }
  public Mem mem() { return mem(this.method_5667()); }

  @Override protected QuateroConfig.CombatProfile profile() { return cfg().okkotsuNpcStats; }

  public static class_5132.class_5133 createAttributes() {
    return baseAttributes(OkkotsuModule.CONFIG.okkotsuNpcStats, 40.0D);
  }

  /** The brain tuning, rebuilt whenever the configured aggro (clamped to 0..1)
   *  no longer matches the one it was built from. */
  private OkkotsuNpcBrain.Tuning tn() {
    // Exact float comparison: the cache holds only while tn.aggro equals the clamped config value.
    // Any change to the configured aggro rebuilds the tuning on the next call.
    if (tn == null || tn.aggro != class_3532.method_15363(cfg().okkotsuNpcAggro, 0f, 1f)) tn = OkkotsuNpcBrain.tuning();
    return tn;
  }

  /**
   * Goals with lower numbers win. HoldGoal (1) and RangeGoal (7) claim the same two control flags,
   * so HoldGoal displaces RangeGoal. SkillGoal claims none and runs alongside both. CombatGoal and
   * RangeGoal are split by closeNow.
   */
  @Override protected void method_5959() {
    this.field_6201.method_6277(0, new class_1347(this));
    this.field_6185.method_6277(1, new class_1399(this));
    this.field_6185.method_6277(2, new TargetAttackersGoal(this));
    this.field_6185.method_6277(3, new class_1400<>(this, class_1657.class, true));
    this.field_6201.method_6277(1, new HoldGoal());
    this.field_6201.method_6277(5, new SkillGoal());
    // closeNow is recomputed every server tick in method_5958, so this goal starts and stops with
    // it.
    this.field_6201.method_6277(6, new CombatGoal(this, 1.15D, Quatero.CONFIG.comboReach, profile()) {
      @Override public boolean method_6264() { return closeNow && super.method_6264(); }
      @Override public boolean method_6266() { return closeNow && super.method_6266(); }
    });
    this.field_6201.method_6277(7, new RangeGoal());
    this.field_6201.method_6277(8, new class_1394(this, 0.8D));
    this.field_6201.method_6277(9, new class_1361(this, class_1657.class, 8.0F));
    this.field_6201.method_6277(10, new class_1376(this));
  }

  /** Server side, once: sets his cursed energy cap, binds the copy technique as
   *  his home and seeds the configured copies. */
  public void ensureSetup() {
    if (this.method_37908().field_9236 || CopyBreak.on("npcsetup")) return;
    // The attachment marks setup as done, so later changes to the configured copies or CE cap do
    // not reach an existing entity.
    if (this.hasAttached(Quatero.JUJUTSU)) return; // already set up
    this.getAttachedOrCreate(Quatero.JUJUTSU).max = cfg().okkotsuNpcCeMax;
    Techniques.set(this, CopyTechnique.ID); // his home technique
    CopyData cd = CopyTechnique.data(this);
    for (String s : cfg().okkotsuNpcCopies) {
      // skip unparsable, unknown, excluded or already held ids
      class_2960 id = class_2960.method_12829(s);
      // This mirrors the filter in tryDomain, plus the duplicate check, so repeated ids are added
      // once.
      if (id == null || Techniques.get(id) == null || Copies.excluded(id) || cd.has(id)) continue;
      cd.copies.add(new CopyData.Entry(id, "npc", 0L, true));
    }
  }

  /**
   * Setup runs before the parent tick. After the first server tick it returns at the attachment
   * check.
   */
  @Override public void method_5773() { ensureSetup(); super.method_5773(); }

  /** True while copy is his home technique, so the brain may drive it. */
  boolean mine() { return Techniques.home(this) == CopyTechnique.INSTANCE; }

  /**
   * Without a server this returns 0, so every gap computed from now() compares against 0.
   */
  long now() { MinecraftServer s = this.method_5682(); return s == null ? 0 : s.method_3780(); }

  /** Drops his memory when he is removed for good. */
  @Override public void method_5650(class_1297.class_5529 reason) {
    if (!this.method_37908().field_9236 && reason.method_31486()) {
      MEM.remove(this.method_5667());
    }
    super.method_5650(reason);
  }

  /** Whether a cast or hold is in progress that must not be interrupted. */
  boolean busyNow() {
    CopyTechnique.State s = CopyTechnique.peek(this);
    // Without copy state, only a lent technique can report busy.
    if (s != null && (s.cast != null || s.rHeld || s.zHeld)) return true; // mid charge/held/cast
    Technique o = Techniques.of(this); // a lent technique may be busy on its own
    return o != null && o != CopyTechnique.INSTANCE && o.busy(this);
  }

  /** Whether he stands in his own domain. */
  boolean inOwnDomain() {
    return CopyTechnique.inOwnDomain(this);
  }

  @Override
  protected void method_5958() {
    super.method_5958();
    if (this.method_37908().field_9236) return;
    Mem m = mem();
    long now = now();
    class_1309 ta = this.method_5968();
    boolean has = ta != null && ta.method_5805() && ta.method_37908() == this.method_37908();
    if (has) { m.fightTicks++; m.noTarget = 0;
      m.statFightTicks++; double dd = this.method_5739(ta);
      // Distance buckets: under 2 counts as close, 2 to 12 as band, over 16 as far. A tick at 14
      // blocks counts only in statFightTicks.
      if (dd < 2.0) m.statCloseTicks++; else if (dd <= 12.0) m.statBandTicks++;
      if (dd > 16.0) m.statFarTicks++;
    }
    else { m.noTarget++; if (m.noTarget > 600) { if (ShinganSoai.owned(this.method_5667()) == null) { m.fightTicks = 0; m.domainUsed = false; } } } // after 600 ticks without a target, reset the fight unless his domain is still open
    if (this.dodgeCd > 0) this.dodgeCd--;
    CopyTechnique.State s = CopyTechnique.peek(this);

    // release deferred holds once their tick is due
    if (m.relR >= 0 && now >= m.relR) { if (has) this.aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_1, false, false); m.relR = -1; }
    if (m.relH >= 0 && now >= m.relH) { if (has) this.aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_4, false, false); m.relH = -1; }

    // holds with no scheduled release are let go at once
    if (s != null && s.cast == CopyTechnique.Cast.LOVE && m.relH < 0) Techniques.input(this, Technique.Slot.SKILL_4, false, false);
    if (s != null && s.rHeld && m.relR < 0) Techniques.input(this, Technique.Slot.SKILL_1, false, false);
    boolean lent = Techniques.lent(this);
    // The lentAt < 0 test catches the first tick of a lend, so statCopyOn counts once per lend.
    if (lent && m.lentAt < 0) { m.lentAt = now; m.lentUses = 0; if (!inOwnDomain()) m.statCopyOn++; } // a lend inside his own domain isn't counted as copying
    // The end of a lend stamps lastCopyEnd, which starts okkotsuNpcCopyGap in view().
    if (!lent && m.lentAt >= 0) { m.lentAt = -1; m.lastCopyEnd = now; }
    // a combo ends after 20 ticks without an Issen
    if (m.combo > 0 && now - m.lastIssenAt > 20) { m.combo = 0; m.comboEndAt = now; }
    boolean signing = s != null && s.cast == CopyTechnique.Cast.SIGN;
    // The if has no braces, so only statSigns++ is conditional. signSeen is overwritten every
    // tick, which is what makes the count fire on the rising edge.
    if (signing && !m.signSeen) m.statSigns++; m.signSeen = signing; // counted on the rising edge only
    boolean domNow = ShinganSoai.owned(this.method_5667()) != null;
    // domainUsed is set only when the domain opens. It is cleared by the no-target reset above.
    if (domNow && !m.domainOpen) { m.statDomains++; m.domainUsed = true; }
    m.domainOpen = domNow; // counted when his domain opens

    CopyData cd = CopyTechnique.data(this);
    // the unarmed CombatGoal runs only while the katana is out of hand and still
    // on cooldown, nothing is lent and no cast is in progress
    this.closeNow = has && this.mine() && !lent && !Katana.inHand(this)
        && cd.katanaWait > 0 && !this.busyNow();
    // Counted only every 20th value of field_6012, not on every close tick.
    if (this.closeNow && this.field_6012 % 20 == 0) m.statFists++;
  }

  void aimAt(class_1309 t) { this.aimAt(t.method_5829().method_1005()); }
  void aimAt(class_243 target) { // yaw/pitch from the eyes toward the point
    class_243 d = target.method_1020(this.method_33571());
    float yaw = (float)(class_3532.method_15349(d.field_1350, d.field_1352) * (180.0 / Math.PI)) - 90.0F;
    float pitch = (float)(-(class_3532.method_15349(d.field_1351, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)) * (180.0 / Math.PI)));
    this.method_36456(yaw); this.method_5636(yaw); this.method_5847(yaw); this.method_36457(pitch);
  }

  /**
   * Holds still while a cast or hold is in progress: stops navigation and keeps
   * aiming at the target, except during a plunge.
   */
  class HoldGoal extends class_1352 {
    HoldGoal() { this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
    @Override public boolean method_6264() { return mine() && busyNow(); }
    @Override public boolean method_6266() { return this.method_6264(); }
    @Override public boolean method_38846() { return true; }
    @Override public void method_6268() {
      OkkotsuEntity.this.method_5942().method_6340(); // freeze in place
      class_1309 ta = OkkotsuEntity.this.method_5968(); // keep aiming, except during a plunge
      if (ta != null && ta.method_5805() && CopyTechnique.cast(OkkotsuEntity.this) != CopyTechnique.Cast.PLUNGE) OkkotsuEntity.this.aimAt(ta);
    }
  }

  class SkillGoal extends class_1352 {
    @Override public boolean method_6264() { return true; }
    @Override public boolean method_38846() { return true; }
    @Override public void method_6268() {
      OkkotsuEntity o = OkkotsuEntity.this;
      if (!o.mine() || o.busyNow()) return;
      JujutsuData jd = Techniques.data(o);
      class_1309 ta = o.method_5968();
      if (jd == null || ta == null || !ta.method_5805() || ta.method_37908() != o.method_37908()) return;
      // The countdown only runs on ticks that reach this line, so it pauses while he is busy, has
      // no valid target or lacks data. Pre-decrement means a value of N waits N eligible ticks:
      // skillCd = 8 skips 7 ticks and acts on the 8th.
      if (--o.skillCd > 0) return; // the brain is re-evaluated every 3 ticks by default
      // This default is overwritten by act() or by the domain branch whenever either runs.
      o.skillCd = 3;
      // A domain attempt pre-empts the brain's pick. On success the next pick waits 30 eligible
      // ticks.
      if (o.tryDomain(ta, jd)) { o.skillCd = 30; return; }
      OkkotsuNpcBrain.Move mv = OkkotsuNpcBrain.pick(o.view(ta, jd), cfg());
      o.act(mv, ta);
    }
  }

  /** Executes one chosen move and records in {@link Mem} what actually fired. */
  void act(OkkotsuNpcBrain.Move mv, class_1309 ta) {
    Mem m = mem(); CopyConfig c = cfg(); CopyTechnique.State s = CopyTechnique.state(this); long now = now();
    switch (mv) {
      case RCT -> {
        // Press and release go out in the same tick. It counts as fired only if s.selfs changed.
        int before = s.selfs; Techniques.input(this, Technique.Slot.SKILL_3, true, true); Techniques.input(this, Technique.Slot.SKILL_3, false, true);
        if (s.selfs != before) { // it fired: add the NPC bonus heal and stamp the gap
          // statHealed records the actual change in health, so healing capped at max health adds
          // less than the bonus.
          float h0 = this.method_6032(); this.method_6025(c.okkotsuNpcRctBonus * Combat.zoneRctHeal(this)); m.statHealed += this.method_6032() - h0; m.statRct++; m.lastRctAt = now; }
        skillCd = 8; }
      case SUMMON -> { // held, released 20 ticks later
        aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_4, true, false);
        // The release is scheduled 20 ticks out and handled in method_5958.
        if (s.cast == CopyTechnique.Cast.SUMMON) { m.statSummons++; m.relH = now + 18 + 2; }
        skillCd = 20; }
      case PULL -> { Techniques.input(this, Technique.Slot.DOMAIN, true, false); Techniques.input(this, Technique.Slot.DOMAIN, false, false);
        if (s.cast == CopyTechnique.Cast.PULL) { m.statPulls++; m.lastPullAt = now; } skillCd = 14; }
      case COPY_ON -> { CopyData cd = CopyTechnique.data(this); cd.selected = ""; // clear the selection before copying
        Techniques.input(this, Technique.Slot.DOMAIN, true, false); Techniques.input(this, Technique.Slot.DOMAIN, false, false); m.lastCopyEnd = now; skillCd = 14; }
      // These two share one input, with true as the last argument. COPY_ON and PULL send false
      // instead.
      case COPY_OFF, IMBUE_ON -> { Techniques.input(this, Technique.Slot.DOMAIN, true, true); Techniques.input(this, Technique.Slot.DOMAIN, false, true); skillCd = 6; }
      case USE_R -> { aimAt(ta); Technique o = Techniques.of(this); // fire the lent technique's primary; counted only if its slot view changed
        // With nothing lent, before is 0 and the use is never counted.
        int before = o == null ? 0 : o.slotView(this, Technique.Slot.SKILL_1);
        Techniques.input(this, Technique.Slot.SKILL_1, true, false); Techniques.input(this, Technique.Slot.SKILL_1, false, false);
        if (o != null && o.slotView(this, Technique.Slot.SKILL_1) != before) { m.lentUses++; m.statOther++; }
        skillCd = 12; }
      case KAI -> { aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_1, true, false); // counted only if the cast actually started
        // Only the press is sent here. The cast check right after it decides the count.
        if (SukunaTechnique.cast(this) == SukunaTechnique.Cast.KAI) { m.statKai++; m.lentUses++; } skillCd = 12; }
      case HACHI -> { aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_2, true, false);
        if (SukunaTechnique.cast(this) == SukunaTechnique.Cast.HACHI) { m.statHachi++; m.lentUses++; } skillCd = 10; }
      case LOVE -> { aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_4, true, false);
        if (s.cast == CopyTechnique.Cast.LOVE) { m.statLoves++; m.lastLoveAt = now;
          // Example: loveMin 10, okkotsuNpcLoveHold 60, allOutTicks 50 gives max(10, min(60, 30))
          // = 30 ticks. When allOutTicks - 20 drops below loveMin, loveMin still wins.
          m.relH = now + Math.max(c.loveMin, Math.min(c.okkotsuNpcLoveHold, c.allOutTicks - 20)); } // hold length: configured, at least loveMin, below allOutTicks - 20
        skillCd = 10; }
      case ISSEN -> { aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_1, true, false);
        Techniques.input(this, Technique.Slot.SKILL_1, false, false);
        if (s.cast == CopyTechnique.Cast.ISSEN) { // a slash actually fired
          // issenStep + 1 is stored as the combo length reached.
          m.statIssens++; m.statComboMax = Math.max(m.statComboMax, s.issenStep + 1);
          m.lastIssenAt = now;
          // A configured combo of 0 or less is treated as 1. Finishing a combo also zeroes
          // commitT, so RangeGoal starts backing off at once.
          if (++m.combo >= Math.max(1, c.okkotsuNpcCombo)) { m.combo = 0; m.comboEndAt = now; commitT = 0; backoffT = tn().backoffMax; } } // combo complete: back off
        skillCd = 2; }
      case ARM -> { aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_2, true, false);
        Techniques.input(this, Technique.Slot.SKILL_2, false, false);
        if (s.cast == CopyTechnique.Cast.ARM) m.statArms++; skillCd = 6; }
      case PLUNGE -> { aimAt(ta.method_19538());
        Techniques.input(this, Technique.Slot.SKILL_1, true, true); Techniques.input(this, Technique.Slot.SKILL_1, false, true);
        if (s.cast == CopyTechnique.Cast.PLUNGE) m.statPlunges++; skillCd = 10; }
      case CHARGE -> { aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_1, true, false); // hold R
        // Released one tick after chargeFull through relR in method_5958.
        if (s.rHeld) { m.statCharges++; m.relR = now + c.chargeFull + 1; } skillCd = 10; } // release just after full charge
      case DOIT -> { int before = s.doIts; aimAt(ta); Techniques.input(this, Technique.Slot.SKILL_2, true, false);
        Techniques.input(this, Technique.Slot.SKILL_2, false, false);
        if (s.doIts != before) m.statDoIts++; skillCd = 6; }
      default -> { }
    }
  }

  /** The brain's view of the situation: the live copy state merged with this
   *  entity's {@link Mem} cooldowns. */
  OkkotsuNpcBrain.View view(class_1309 ta, JujutsuData j) {
    CopyConfig c = cfg(); Mem m = mem(); long now = now();
    CopyTechnique.State s = CopyTechnique.state(this); CopyData cd = CopyTechnique.data(this);
    OkkotsuNpcBrain.View v = new OkkotsuNpcBrain.View();
    // ── situation ──
    v.d = this.method_5739(ta);
    v.see = this.method_6057(ta);
    // The Math.max guard avoids dividing by a zero or fractional max value.
    v.hp = this.method_6032() / Math.max(1f, this.method_6063());
    v.fightTicks = m.fightTicks;
    v.strong = strongTarget(ta);
    // foe() accepts the target itself, so group is normally at least 1. The box is the target's
    // box grown by 4.
    v.group = 0; for (class_1309 e : this.method_37908().method_8390(class_1309.class, ta.method_5829().method_1014(4), e -> foe(e, ta))) v.group++;
    // ── copy state ──
    v.full = s.full();
    v.lent = Techniques.lent(this);
    v.inDomain = inOwnDomain();
    v.hasCopy = !cd.copies.isEmpty();
    v.lentTicks = m.lentAt < 0 ? 0 : (int)(now - m.lentAt);
    v.lentUses = m.lentUses; v.combo = m.combo;
    // kOk gates Issen, charge and plunge, but not Arm or Do It.
    boolean kOk = Katana.inHand(this) || cd.katanaWait <= 0; // katana moves need the katana in hand or off cooldown
    ShinganSoai dom = v.inDomain ? ShinganSoai.owned(this.method_5667()) : null;
    // canDraw can only be true inside his own domain.
    v.canDraw = dom != null && s.drawn == null && !ShinganSoai.drawable(this, dom.imbued()).isEmpty();
    v.imbueOff = dom != null && dom.imbued() != null && s.imbueOff;
    boolean oLent = v.lent;
    Technique other = oLent ? Techniques.of(this) : null;
    v.lentOther = other != null && other != SukunaTechnique.INSTANCE;
    // otherReady holds when the SKILL_1 slot view has no bits set above the low 8.
    v.otherReady = other != null && (other.slotView(this, Technique.Slot.SKILL_1) >> 8) == 0;
    v.lentDrawn = s.drawn != null;
    // ── readiness ──
    v.issenReady = kOk && now >= s.ready[CopyTechnique.CD_ISSEN] && (m.combo > 0 || now - m.comboEndAt >= comboGap() || v.d <= 2.0);
    v.chargeReady = kOk && now >= s.ready[CopyTechnique.CD_CHARGE];
    v.plungeReady = kOk && now >= s.ready[CopyTechnique.CD_PLUNGE];
    v.armReady = now >= s.ready[CopyTechnique.CD_ARM] && now >= s.noArmUntil;
    v.doItReady = now >= s.ready[CopyTechnique.CD_DOIT];
    v.summonReady = cd.rikaWait <= 0 && now >= s.noArmUntil;
    v.loveReady = loveReady(m, s, now);
    v.copyReady = now - m.lastCopyEnd >= c.okkotsuNpcCopyGap && now >= s.ready[CopyTechnique.CD_BURN]
        && j.burnout <= 0;
    v.kaiReady = SukunaTechnique.ready(this, Technique.Slot.SKILL_1);
    v.hachiReady = SukunaTechnique.ready(this, Technique.Slot.SKILL_2);
    v.rctReady = now >= s.ready[CopyTechnique.CD_RCT_SELF] && now - m.lastRctAt >= c.okkotsuNpcRctGap;
    // Pull uses a fixed 30-tick NPC gap rather than a config value.
    v.pullReady = now >= s.ready[CopyTechnique.CD_PULL] && now - m.lastPullAt >= 30;
    return v;
  }

  /** Love's cooldown plus the NPC's own gap; the "npclovegap" break switch skips the gap. */
  boolean loveReady(Mem m, CopyTechnique.State s, long now) {
    return now >= s.ready[CopyTechnique.CD_LOVE]
        && (now - m.lastLoveAt >= cfg().okkotsuNpcLoveGap || CopyBreak.on("npclovegap"));
  }

  /** True when Love is ready within 6.5 blocks (nothing lent unless he is in
   *  his own domain with nothing drawn) and the target is strong or at least
   *  three foes are grouped around it. */
  boolean wantsLoveRoom(class_1309 ta, double d) {
    CopyTechnique.State s = CopyTechnique.peek(this);
    boolean free = inOwnDomain() && s != null && s.drawn == null;
    // Returns false when there is no copy state. While a technique is lent, it continues only in
    // his own domain with nothing drawn.
    if (s == null || !s.full() || (Techniques.lent(this) && !free) || d >= 6.5 || !loveReady(mem(), s, now())) return false;
    if (strongTarget(ta)) return true;
    // The count includes the target, so n >= 3 means the target plus two other foes.
    int n = 0; for (class_1309 e : this.method_37908().method_8390(class_1309.class, ta.method_5829().method_1014(4), e -> foe(e, ta))) n++;
    return n >= 3;
  }

  /** Ticks between Issen combos, from 40 at zero aggro down to 16 at full aggro. */
  int comboGap() { return Math.round(class_3532.method_16439(tn().aggro, 40f, 16f)); }

  /** Whether the brain treats the target as strong. */
  boolean strongTarget(class_1309 ta) {
    return OkkotsuNpcBrain.strong(ta instanceof class_1657,
        ta instanceof class_1657 p && (p.method_7337() || p.method_7325()),
        ta instanceof JujutsuNpc || ta.method_5864().method_20210(JujutsuTags.BOSSES)
            || ta.method_5864().method_20210(JujutsuTags.BOSS_BAR),
        ta.method_6063(), cfg().okkotsuNpcStrongHp);
  }

  /** A living foe near the target: the target itself, a mob targeting him or a
   *  monster, that he can affect and that isn't Rika or his own summon. */
  boolean foe(class_1309 e, class_1309 ta) {
    // Rika never counts, even as the target.
    if (e == this || !e.method_5805() || e.method_7325() || e instanceof RikaEntity) return false;
    // Other entities count only if they target him or are a class_1569.
    if (e != ta && !(e instanceof class_1308 mob && mob.method_5968() == this) && !(e instanceof class_1569)) return false;
    return Techniques.canAffect(this, e, true) && !Techniques.ownSummon(this, e);
  }

  /** Opens his domain when the brain wants it, it isn't blocked and he has the
   *  cursed energy; picks the copy to imbue first. Tried at most every 100 ticks. */
  boolean tryDomain(class_1309 ta, JujutsuData j) {
    CopyConfig c = cfg(); Mem m = mem(); long now = now();
    // domainTryAt is stamped only after the brain, sign and cost checks pass. A refused attempt is
    // therefore retried on the next skill tick, not 100 ticks later.
    if (now - m.domainTryAt < 100 || ShinganSoai.owned(this.method_5667()) != null) return false;
    float hp = this.method_6032() / Math.max(1f, this.method_6063());
    // keep the entry range inside the domain radius
    double inDomain = Math.min(c.okkotsuNpcDomainRange, c.copyDomainRadius * 0.9 - 0.3);
    if (!OkkotsuNpcBrain.wantDomain(strongTarget(ta), m.domainUsed, j.burnout > 0,
        m.fightTicks, c.okkotsuNpcDomainAfter, hp, c.okkotsuNpcDomainHp, this.method_5739(ta), inDomain, this.method_6057(ta))) return false;
    if (SoaiSign.blocked(this) || j.ce < c.copyDomainCost) return false;
    m.domainTryAt = now;
    CopyData cd = CopyTechnique.data(this); List<String> ids = new ArrayList<>();
    for (var en : cd.copies) if (Techniques.get(en.id()) != null && !Copies.excluded(en.id())) ids.add(en.id().toString()); // copies that can be imbued
    cd.selected = OkkotsuNpcBrain.imbuePick(ids, cd.selected, c.okkotsuNpcImbueOrder);
    aimAt(ta); Techniques.input(this, Technique.Slot.DOMAIN, true, false); return true;
  }

  /** Positioning while not in melee: backs off after a combo, keeps 5-12 blocks
   *  while a technique is lent outside his own domain, clears room for Love,
   *  closes in for Issen, and otherwise holds the tuned range band. */
  class RangeGoal extends class_1352 {
    /**
     * repath throttles path requests and is shared by every branch. side is always +1 or -1.
     */
    private int repath; private int side = 1, sideT;
    RangeGoal() { this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406)); }
    @Override public boolean method_6264() {
      class_1309 ta = OkkotsuEntity.this.method_5968();
      return ta != null && ta.method_5805() && !OkkotsuEntity.this.closeNow && !OkkotsuEntity.this.busyNow();
    }
    @Override public boolean method_6266() { return this.method_6264(); }
    /**
     * commitT resets when the goal stops, so each approach starts counting from zero.
     */
    @Override public void method_6270() { OkkotsuEntity.this.method_5942().method_6340(); OkkotsuEntity.this.commitT = 0; }
    @Override public boolean method_38846() { return true; }
    @Override public void method_6268() {
      class_1309 ta = OkkotsuEntity.this.method_5968();
      if (ta == null) return;
      OkkotsuEntity.this.method_5988().method_6226(ta, 30, 30);
      OkkotsuEntity me = OkkotsuEntity.this;
      OkkotsuNpcBrain.Tuning t = tn();
      CopyConfig cfg = cfg();
      double d = me.method_5739(ta);
      long now = now();
      Mem m = mem();
      CopyTechnique.State s = CopyTechnique.state(me);

      if (backoffT > 0) { backoffT--; // backing off: dodge if too close, then move away
        // Both his own dodgeCd and the combat state's dodgeCd must be clear. Each dodge locks out
        // the next for 50 ticks.
        if (d < 2.2 && dodgeCd == 0) { Combat.State cb = Combat.peek(me); if (cb == null || cb.dodgeCd == 0) { JujutsuNpc.dodge(me, ta, 0); dodgeCd = 50; } }
        if (--repath <= 0) { repath = 3; moveAway(ta, 1.1); } return; }
      if (Techniques.lent(me) && !OkkotsuEntity.this.inOwnDomain()) {
        // lent technique: close in while Hachi is ready, otherwise keep 5-12 blocks
        if (SukunaTechnique.ready(me, Technique.Slot.SKILL_2) && d > 2.6) {
          if (--repath <= 0) { repath = 3; me.method_5942().method_6335(ta, 1.2); } return; }
        if (d < 5.0) { if (--repath <= 0) { repath = 4; moveAway(ta, 1.0); } return; }
        if (d > 12.0) { if (--repath <= 0) { repath = 5; me.method_5942().method_6335(ta, 1.0); } return; }
        // The 6 to 10 ring sits inside the 5 to 12 band kept above.
        circle(ta, 6.0, 10.0); return; }
      if (OkkotsuEntity.this.wantsLoveRoom(ta, d)) { // make room for Love
        if (d < 2.2 && dodgeCd == 0) { Combat.State cb = Combat.peek(me); if (cb == null || cb.dodgeCd == 0) { JujutsuNpc.dodge(me, ta, 0); dodgeCd = 50; } }
        if (--repath <= 0) { repath = 3; moveAway(ta, 1.2); } return; }
      boolean slashReady = (Katana.inHand(me) || CopyTechnique.data(me).katanaWait <= 0) && now >= s.ready[CopyTechnique.CD_ISSEN]
          && (m.combo > 0 || now - m.comboEndAt >= OkkotsuEntity.this.comboGap());
      // Example: slashReach 3.0 gives 2.4, so he stops closing just inside reach.
      double cloSnug = cfg.slashReach - 0.6;
      if (slashReady && d > cloSnug && d <= t.rangeMax + 6.0 && OkkotsuEntity.this.method_6057(ta)) { // close in for Issen
        commitT++;
        // Stamping comboEndAt here makes Issen wait a full comboGap() after giving up.
        if (commitT > t.commitMax) { // approached too long: give up and back off
          commitT = 0; backoffT = t.backoffMax; m.comboEndAt = now; return; }
        if (--repath <= 0) { repath = 3; me.method_5942().method_6335(ta, 1.25); } return; }
      commitT = 0;
      if (d > t.rangeMax + 4.0 || !OkkotsuEntity.this.method_6057(ta)) { // far away or out of sight: approach
        if (--repath <= 0) { repath = 5; me.method_5942().method_6335(ta, 1.0); } return; }
      // Between rangeMax and rangeMax + 4 he closes more slowly than when far away or out of
      // sight.
      if (d > t.rangeMax) { if (--repath <= 0) { repath = 5; me.method_5942().method_6335(ta, 0.9); } return; }
      if (d < t.rangeMin && !slashReady) { // too close with nothing to slash
        if (--repath <= 0) { repath = 4; moveAway(ta, 1.0); } return; }
      circle(ta, t.rangeMin, t.rangeMax);
    }

    /** Strafes around the target within [lo, hi], switching side every 40-79 ticks. */
    private void circle(class_1309 ta, double lo, double hi) {
      if (--sideT <= 0) { sideT = 40 + OkkotsuEntity.this.field_5974.method_43048(40); side = OkkotsuEntity.this.field_5974.method_43056() ? 1 : -1; }
      if (--repath <= 0) { repath = 10;
        class_243 off = OkkotsuEntity.this.method_19538().method_1020(ta.method_19538()).method_18805(1, 0, 1);
        // With the target straight above or below there is no direction to circle, so this pass is
        // skipped.
        if (off.method_1027() < 0.001) return;
        // He keeps his current distance, clamped to [lo, hi].
        double r = Math.max(lo, Math.min(hi, off.method_1033()));
        // Each repath steps 0.45 radians (about 26 degrees) around the target toward side.
        double ang = Math.atan2(off.field_1350, off.field_1352) + side * 0.45;
        class_243 np = ta.method_19538().method_1031(Math.cos(ang) * r, 0, Math.sin(ang) * r);
        OkkotsuEntity.this.method_5942().method_6337(np.field_1352, np.field_1351, np.field_1350, 0.8); }
    }

    /** Steers five blocks away from the target, offset toward the current side. */
    private void moveAway(class_1309 ta, double speed) {
      class_243 off = OkkotsuEntity.this.method_19538().method_1020(ta.method_19538()).method_18805(1, 0, 1);
      // With no horizontal offset, a fixed axis is used so the step stays defined.
      class_243 out = off.method_1027() < 0.0001 ? new class_243(1, 0, 0) : off.method_1029();
      // (-z, 0, x) is perpendicular to out, so side * 1.5 pushes the retreat sideways toward the
      // current strafe side.
      class_243 np = OkkotsuEntity.this.method_19538().method_1019(out.method_1021(5)).method_1019(new class_243(-out.field_1350, 0, out.field_1352).method_1021(side * 1.5));
      OkkotsuEntity.this.method_5942().method_6337(np.field_1352, np.field_1351, np.field_1350, speed);
    }
  }

  /** Id of the technique currently lent to him, or null. */
  public @Nullable class_2960 lentId() {
    JujutsuData d = Techniques.data(this);
    return d == null ? null : d.lent;
  }
}
