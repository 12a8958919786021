package net.quatero.survival.mission;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Seeded per-mission look of a site: dress set, wear level, light state and a packed sky value.
 */
public record SiteDress(int dress, int wear, String light, int sky) {

  /**
   * No dress set, first wear step, normal light, and sky 0, which is thick veil, time 0 and no
   * fog.
   */
  public static final SiteDress NONE = new SiteDress(-1, 0, "normal", 0);

  // sky packs veil (0..1), time (0..2) and fog as veil + 2 * time + 6 * fog.
  public static int sky(int veil, int time, int fog) {
    // Decodes only while veil stays in 0..1 and time in 0..2. Example: veil 1, time 2, fog 1 gives
    // 1 + 4 + 6 = 11, and 11 decodes back to 1, 2 and 1.
    return veil + 2 * time + 6 * fog;
  }

  public static int veil(int sky) {
    return sky % 2;
  }

  public static int time(int sky) {
    return sky / 2 % 3;
  }

  public static int fog(int sky) {
    return sky / 6;
  }

  // separate salts give each roll its own value from the same seed.
  static final long SALT_DRESS_ROLL = 972309014297509889L;
  static final long SALT_DRESS_PICK = 972309014297509890L;
  static final long SALT_WEAR      = 972309014297509891L;
  static final long SALT_LIGHT     = 972309014297509892L;
  static final long SALT_VEIL      = 972309014297509893L;
  static final long SALT_DUSK      = 972309014297509894L;
  static final long SALT_FOG       = 972309014297509895L;

  /** uniform value in [0,1) derived from the seed and salt. */
  static double u(long seed, long salt) {
    // The top 53 bits scaled by 2^-53 give a double that can reach 0 but never 1.
    return (MissionGen.mix(seed ^ salt) >>> 11) * 0x1.0p-53;
  }

  /** weighted pick over the map's entries; negative weights count as 0, no positive total gives the fallback. */
  static <K> K weighted(Map<K, Integer> weights, double unit, K fallback) {
    int total = 0;
    for (int w : weights.values()) total += Math.max(0, w);
    if (total <= 0) return fallback;
    // Each entry owns a slice as wide as its weight. With a=1 and b=3, unit 0.5 gives rest 2,
    // which is still 1 after a and -2 after b, so b is picked. Any unit below 1 returns inside the
    // loop.
    double rest = unit * total;
    for (var entry : weights.entrySet()) {
      rest -= Math.max(0, entry.getValue());
      if (rest < 0) return entry.getKey();
    }
    return fallback;
  }

  /** seeded dress for a site; a null site or a broken "dress" task gives NONE. */
  public static SiteDress of(@Nullable SiteRegistry.Site site, int grade, long seed, int dressSets) {
    if (site == null || MissionTasks.broken("dress")) return NONE;
    int dressIndex = -1;
    if (dressSets > 0
        && !(u(seed, SALT_DRESS_ROLL) < Missions.CONFIG.dressNoneChance))
      dressIndex = (int) Math.min(dressSets - 1, u(seed, SALT_DRESS_PICK) * dressSets);
    int wearIndex = 0;
    if (site.wear().length > 0) {
      // Grades past the end of the table use the last row.
      int[] wearWeights = site.wear()[Math.min(Grade.clamp(grade), site.wear().length - 1)];
      int wearTotal = 0;
      for (int w : wearWeights) wearTotal += Math.max(0, w);
      // An empty or all-zero row never drives rest below 0, so wearIndex stays 0.
      double rest = u(seed, SALT_WEAR) * wearTotal;
      for (int j = 0; j < wearWeights.length; j++) {
        rest -= Math.max(0, wearWeights[j]);
        if (rest < 0) { wearIndex = j; break; }
      }
    }
    String light = weighted(site.lights(), u(seed, SALT_LIGHT), "normal");
    Map<String, Map<String, Integer>> skyMap = site.sky();
    // A missing axis is an empty map, so it takes the fallback: thick veil, night (time 0) and no
    // fog.
    int veil = "thin".equals(weighted(skyMap.getOrDefault("veil", Map.of()),
        u(seed, SALT_VEIL), "thick")) ? 1 : 0;
    String dusk = weighted(skyMap.getOrDefault("dusk", Map.of()), u(seed, SALT_DUSK), "night");
    // Any dusk value other than "dusk" or "dawn" counts as time 0.
    int time = "dusk".equals(dusk) ? 1 : "dawn".equals(dusk) ? 2 : 0;
    int fog = "low".equals(weighted(skyMap.getOrDefault("fog", Map.of()),
        u(seed, SALT_FOG), "none")) ? 1 : 0;
    if ("blackout".equals(light)) veil = 0;  // blackout always keeps the thick veil
    return new SiteDress(dressIndex, wearIndex, light, sky(veil, time, fog));
  }

  /** replaces the light state; null or "" keeps this dress. */
  public SiteDress withLight(String lightName) {
    return lightName == null || lightName.isEmpty() ? this : new SiteDress(dress, wear, lightName, sky);
  }

  /** a "dusk" arena sky forces thin veil and dusk time, keeps the fog and turns blackout into normal light. */
  public SiteDress withArenaSky(String arenaSky) {
    if ("dusk".equals(arenaSky))
      return new SiteDress(dress, wear,
          light.equals("blackout") ? "normal" : light, sky(1, 1, fog(sky)));
    return this;
  }

  /**
   * whether a lamp of the given group is lit: without groups for the light state every group but
   * "emerg" is on; otherwise only listed groups, and in "sparse" light some are switched off by position.
   */
  public boolean lampOn(@Nullable SiteRegistry.Site site, String group, long posHash) {
    List<String> groups = site == null ? null : site.lightGroups().get(light);
    if (groups == null) return !group.equals("emerg");
    if (!groups.contains(group)) return false;
    // Lamps in the "vend" and "last" groups are never thinned. The draw comes from the position
    // hash, so a lamp gets the same answer on every call, and about sparseOffFrac of the other
    // lamps stay off.
    if (light.equals("sparse") && !group.equals("vend") && !group.equals("last"))
      return (MissionGen.mix(posHash ^ 0x5ea5e0ff12345678L) >>> 11) * 0x1.0p-53
          >= Missions.CONFIG.sparseOffFrac;
    return true;
  }
}
