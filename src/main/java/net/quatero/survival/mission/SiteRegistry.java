/*
 * Loads the mission site and arena tables from JSON resources into two static maps on first use,
 * keeps them until clear() drops both, and turns a mission spec into a concrete site key. Lookups
 * go through base(), so layout-suffixed keys such as "shrine/l07" resolve to their site entry.
 * pick() runs the selection in order: candidates() filters and weights the sites, choose() makes a
 * weighted draw that skips taken sites and damps recent ones, and chooseLayout() picks a layout
 * that was not used lately. Both draws come from the spec's seed mixed with fixed salts, so the
 * same seed and inputs give the same key.
 */
package net.quatero.survival.mission;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.quatero.Quatero;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The mission site and arena tables, loaded lazily from the server's resources and
 * cached until {@link #clear()}; also picks a site for a mission.
 */
public final class SiteRegistry {

  /**
   * Only static members; never instantiated.
   */
  private SiteRegistry() {}

  public record Site(String id, int unlock, int layouts, Set<String> kinds, int[] weights,
                     Set<String> affinity, boolean arenaGate, boolean doors,
                     Set<String> deny, Set<String> only,
                     Map<String, Integer> lights, Map<String, List<String>> lightGroups,
                     Map<String, Map<String, Integer>> sky, int[][] wear) {
    /**
     * The grade, after Grade.clamp, is capped at the last entry, so weights of length 3 and a
     * clamped grade of 5 read weights[2]; an empty array gives 0, which candidates() treats as not
     * eligible.
     */
    public int weight(int grade) {
      if (weights.length == 0) return 0;
      return weights[Math.min(Grade.clamp(grade), weights.length - 1)];
    }
  }

  public record Arena(String id, Set<String> bosses, int variants, Set<String> sites,
                      String sky, int[] siteOffset, int[] arenaOffset, int plot,
                      String tier, String cine, String light, String siteDress) {
    public Arena(String id, Set<String> bosses, int variants, Set<String> sites,
        String sky, int[] siteOffset, int[] arenaOffset, int plot) {
      // Fills tier "regular" and empty cine, light and siteDress.
      this(id, bosses, variants, sites, sky, siteOffset, arenaOffset, plot, "regular", "", "", "");
    }
    public boolean major() {
      return "major".equals(tier);
    }
  }

  /**
   * Null means not loaded yet; load() sets this together with ARENAS.
   */
  @Nullable
  private static Map<String, Site> SITES;
  @Nullable
  private static Map<String, Arena> ARENAS;

  public static void clear() {
    SITES = null;
    ARENAS = null;
  }

  public static Map<String, Site> sites(MinecraftServer s) {
    // The first call loads both tables. A failed load still stores empty maps, so nothing is
    // retried until clear().
    if (SITES == null) load(s);
    return SITES;
  }

  public static Map<String, Arena> arenas(MinecraftServer s) {
    if (ARENAS == null) load(s);
    return ARENAS;
  }

  @Nullable
  public static Site site(MinecraftServer s, String id) {
    return sites(s).get(base(id));
  }

  /** null = no boss given, or no arena lists this boss. */
  @Nullable
  public static Arena arenaFor(MinecraftServer s, @Nullable String boss) {
    if (boss == null) return null;
    // Maps keep load order, so when several arenas list the same boss, the first one loaded wins.
    for (Arena a : arenas(s).values())
      if (a.bosses().contains(boss)) return a;
    return null;
  }

  /** "shrine" or "shrine/l07" -> "shrine" */
  public static String base(String key) {
    int slash = key.indexOf('/');
    // A key without a slash is returned whole.
    return slash < 0 ? key : key.substring(0, slash);
  }

  /** "shrine" -> -1, "shrine/l07" -> 7 */
  public static int layout(String key) {
    // A tail that is not a number, or is missing as in "shrine/l", makes parseInt throw and gives
    // -1.
    int slash = key.indexOf("/l");
    if (slash < 0) return -1;
    try {
      return Integer.parseInt(key.substring(slash + 2));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public static String key(String site, int layout) {
    // Pads to two digits: ("shrine", 7) gives "shrine/l07", 123 gives "shrine/l123", and any
    // negative layout gives the bare site.
    return layout < 0 ? site : String.format(Locale.ROOT, "%s/l%02d", site, layout);
  }

  /**
   * Fills local maps and assigns the fields only at the end, so readers see either no table or a
   * whole one. A file that fails to read or parse is logged and skipped. If the lookup itself
   * throws, whatever was read before is kept.
   */
  private static synchronized void load(MinecraftServer s) {
    Map<String, Site> sites = new LinkedHashMap<>();
    Map<String, Arena> arenas = new LinkedHashMap<>();
    try {
      for (var e : s.method_34864().method_14488("mission_sites",
          id -> id.method_12832().endsWith(".json")).entrySet()) {
        // Only files in the "quatero" namespace are read.
        if (!e.getKey().method_12836().equals("quatero")) continue;
        try (Reader r = e.getValue().method_43039()) {
          Site site = parseSite(JsonParser.parseReader(r).getAsJsonObject());
          // A later file with the same id replaces the earlier entry.
          sites.put(site.id(), site);
        } catch (Exception ex) {
          Quatero.LOG.error("\u4efb\u52d9\u306e\u5834\u6240\u306e\u8868 {} \u3092\u8aad\u3081\u306a\u3044", e.getKey(), ex);
        }
      }
      for (var e : s.method_34864().method_14488("mission_arenas",
          id -> id.method_12832().endsWith(".json")).entrySet()) {
        if (!e.getKey().method_12836().equals("quatero")) continue;
        try (Reader r = e.getValue().method_43039()) {
          Arena a = parseArena(JsonParser.parseReader(r).getAsJsonObject());
          arenas.put(a.id(), a);
        } catch (Exception ex) {
          Quatero.LOG.error("\u4efb\u52d9\u306e\u95d8\u6280\u5834\u306e\u8868 {} \u3092\u8aad\u3081\u306a\u3044", e.getKey(), ex);
        }
      }
    } catch (RuntimeException e) {
      Quatero.LOG.error("\u4efb\u52d9\u306e\u5834\u6240\u30fb\u95d8\u6280\u5834\u306e\u8868\u3092\u8aad\u3081\u306a\u3044", e);
    }
    // Assigned even after errors, so a bad load leaves empty or partial tables until clear().
    SITES = sites;
    ARENAS = arenas;
    Quatero.LOG.info("\u4efb\u52d9\u306e\u5834\u6240 {}\u30fb\u95d8\u6280\u5834 {} \u3092\u8aad\u3093\u3060", sites.keySet(), arenas.keySet());
  }

  /**
   * A missing "id" throws and the whole file is skipped. Defaults: unlock "G4" (grade 0), no
   * layouts, no weights, kind "exorcise", and empty affinity, deny, only, lights, lightGroups, sky
   * and wear.
   */
  static Site parseSite(JsonObject o) {
    String id = o.get("id").getAsString();
    int unlock = gradeOf(o.has("unlock") ? o.get("unlock").getAsString() : "G4");
    int layouts = o.has("layouts") ? o.get("layouts").getAsInt() : 0;
    int[] weights = o.has("weights") ? ints(o.getAsJsonArray("weights")) : new int[0];
    Map<String, Integer> lights = new LinkedHashMap<>();
    if (o.has("lights"))
      for (var le : o.getAsJsonObject("lights").entrySet())
        lights.put(le.getKey(), le.getValue().getAsInt());
    Map<String, List<String>> lightGroups = new LinkedHashMap<>();
    if (o.has("lightGroups"))
      for (var le : o.getAsJsonObject("lightGroups").entrySet())
        lightGroups.put(le.getKey(), strings(le.getValue().getAsJsonArray()));
    Map<String, Map<String, Integer>> sky = new LinkedHashMap<>();
    if (o.has("sky"))
      for (var se : o.getAsJsonObject("sky").entrySet()) {
        Map<String, Integer> axis = new LinkedHashMap<>();
        for (var ae : se.getValue().getAsJsonObject().entrySet())
          axis.put(ae.getKey(), ae.getValue().getAsInt());
        sky.put(se.getKey(), axis);
      }
    // Row g holds the wear-level weights used at grade g; SiteDress caps the grade at the last
    // row.
    int[][] wear = new int[0][];
    if (o.has("wear")) {
      JsonArray grades = o.getAsJsonArray("wear");
      wear = new int[grades.size()][];
      for (int grade = 0; grade < grades.size(); grade++)
        wear[grade] = ints(grades.get(grade).getAsJsonArray());
    }
    // Set.copyOf drops duplicate entries from the JSON lists.
    return new Site(id, unlock, layouts,
        Set.copyOf(o.has("kinds") ? strings(o.getAsJsonArray("kinds")) : List.of("exorcise")),
        weights,
        Set.copyOf(o.has("affinity") ? strings(o.getAsJsonArray("affinity")) : List.of()),
        o.has("arenaGate") && o.get("arenaGate").getAsBoolean(),
        o.has("doors") && o.get("doors").getAsBoolean(),
        Set.copyOf(o.has("deny") ? strings(o.getAsJsonArray("deny")) : List.of()),
        Set.copyOf(o.has("only") ? strings(o.getAsJsonArray("only")) : List.of()),
        lights, lightGroups, sky, wear);
  }

  static Arena parseArena(JsonObject o) {
    // The "boss" array is required. Defaults are 1 variant, sky "night", siteOffset {32, 64},
    // arenaOffset {0, 0} and plot 192.
    return new Arena(o.get("id").getAsString(),
        Set.copyOf(strings(o.getAsJsonArray("boss"))),
        o.has("variants") ? o.get("variants").getAsInt() : 1,
        Set.copyOf(o.has("sites") ? strings(o.getAsJsonArray("sites")) : List.of()),
        o.has("sky") ? o.get("sky").getAsString() : "night",
        o.has("siteOffset") ? ints(o.getAsJsonArray("siteOffset")) : new int[]{32, 64},
        o.has("arenaOffset") ? ints(o.getAsJsonArray("arenaOffset")) : new int[]{0, 0},
        o.has("plot") ? o.get("plot").getAsInt() : 192,
        o.has("tier") ? o.get("tier").getAsString() : "regular",
        o.has("cine") ? o.get("cine").getAsString() : "",
        o.has("light") ? o.get("light").getAsString() : "",
        o.has("siteDress") ? o.get("siteDress").getAsString() : "");
  }

  static int gradeOf(String name) {
    // Higher numbers are higher grades; candidates() skips a site while spec.grade is below its
    // unlock value.
    return switch (name) {
      case "SPECIAL" -> 6;
      case "G1" -> 5;
      case "P1" -> 4;
      case "G2" -> 3;
      case "P2" -> 2;
      case "G3" -> 1;
      default -> 0; // G4 or anything unknown is the floor
    };
  }

  static int[] ints(JsonArray a) {
    int[] out = new int[a.size()];
    // A non-numeric element throws, which fails the whole file in load().
    for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
    return out;
  }

  static List<String> strings(JsonArray a) {
    List<String> out = new ArrayList<>();
    for (JsonElement e : a) out.add(e.getAsString());
    return out;
  }

  // --- selection: spec -> concrete site ------------------------------------

  @Nullable
  public static String kindKey(MissionSpec.Kind kind) {
    // Kinds without a site table give null, and candidates() then returns an empty list.
    return switch (kind) {
      case EXORCISE -> "exorcise";
      case RESCUE -> "rescue";
      case RETRIEVE -> "retrieve";
      case EXAM -> "exam";
      case TRAIT -> "trait";
      default -> null;
    };
  }

  public record Cand(String site, double weight) {
  }

  /**
   * eligible sites with their weights. If any site lists the objective's type in "only",
   * just those sites and sites with affinity for it qualify, all at weight 1; otherwise
   * affinity doubles a site's grade weight. With a boss arena, only gated sites that the
   * arena lists qualify.
   */
  public static List<Cand> candidates(MinecraftServer s, MissionSpec spec) {
    @Nullable String kind = kindKey(spec.kind);
    List<Cand> out = new ArrayList<>();
    if (kind == null) return out;
    @Nullable MissionSpec.Spawn obj = spec.objective();
    @Nullable String boss = obj == null ? null : obj.type();
    // retrieve missions are never bound to a boss arena
    @Nullable Arena arena = spec.kind == MissionSpec.Kind.RETRIEVE ? null : arenaFor(s, boss);
    // True when any site reserves this boss through "only", which switches every site to weight 1
    // and admits only reserving or affinity sites.
    boolean bossOnly = false;
    for (Site site : sites(s).values())
      if (boss != null && site.only().contains(boss)) bossOnly = true;
    for (Site site : sites(s).values()) {
      if (!site.kinds().contains(kind)) continue;
      if (spec.grade < site.unlock()) continue;
      // A site with a non-empty "only" list never appears for other bosses or for specs without an
      // objective.
      if (!site.only().isEmpty() && (boss == null || !site.only().contains(boss))) continue;
      if (bossOnly && !site.only().contains(boss) && !site.affinity().contains(boss)) continue;
      if (boss != null && site.deny().contains(boss)) continue;
      // With a boss arena, the site must both be gated and be listed by that arena.
      if (arena != null && !(site.arenaGate() && arena.sites().contains(site.id()))) continue;
      double w = bossOnly ? 1.0 : site.weight(spec.grade);
      // A grade weight of zero or less excludes the site.
      if (w <= 0) continue;
      // Example: with no reserving site, an affinity site with grade weight 3 becomes 6; with one,
      // the affinity site stays at 1 like the reserving ones.
      if (boss != null && site.affinity().contains(boss) && !bossOnly) w *= 2.0;
      out.add(new Cand(site.id(), w));
    }
    return out;
  }

  /**
   * weighted pick that skips taken sites (unless all are taken) and scales the weight of
   * a site found at position r of recent by recentWeights[r]; null only for no candidates.
   */
  @Nullable
  public static String choose(List<Cand> cands, List<String> recent, Collection<String> taken,
      double u, float[] recentWeights) {
    List<Cand> free = new ArrayList<>();
    for (Cand c : cands) if (!taken.contains(c.site())) free.add(c);
    // Falls back to every candidate when all are taken, so taken sites can still be chosen.
    if (free.isEmpty()) free = new ArrayList<>(cands);
    if (free.isEmpty()) return null;
    double[] w = new double[free.size()];
    double total = 0;
    for (int i = 0; i < free.size(); i++) {
      double x = free.get(i).weight();
      // Recent entries beyond recentWeights are ignored, and a site listed at several positions
      // gets every matching factor. Example: A and B at weight 2, recent [A], factors [0.25] give
      // A 0.5 and B 2 (total 2.5); u = 0.1 makes t = 0.25, and 0.25 - 0.5 < 0 picks A.
      for (int r = 0; r < recent.size() && r < recentWeights.length; r++)
        if (recent.get(r).equals(free.get(i).site()))
          x *= recentWeights[r];
      w[i] = Math.max(0, x);
      total += w[i];
    }
    // If every weight is zero or less, the first free candidate is returned without a draw.
    if (total <= 0) return free.get(0).site();
    double t = u * total;
    for (int i = 0; i < w.length; i++) {
      t -= w[i];
      if (t < 0) return free.get(i).site();
    }
    // Reached only when rounding leaves t at or above zero after the last weight.
    return free.get(free.size() - 1).site();
  }

  /** random layout not among the last `avoid` recent keys of this site (all layouts if none is left); -1 without layouts. */
  public static int chooseLayout(int layouts, String site, List<String> recentKeys,
      int avoid, double u) {
    if (layouts <= 0) return -1;
    Set<Integer> used = new HashSet<>();
    // Only the first `avoid` keys of this site, in list order, are counted; a key without a layout
    // suffix uses up one of those slots but marks nothing.
    int seen = 0;
    for (String k : recentKeys) {
      if (!base(k).equals(site)) continue;
      if (seen++ >= avoid) break;
      int l = layout(k);
      if (l >= 0) used.add(l);
    }
    List<Integer> free = new ArrayList<>();
    for (int i = 0; i < layouts; i++) if (!used.contains(i)) free.add(i);
    // Example: 4 layouts, recent ["shrine/l01", "cave", "shrine/l03", "shrine/l00"] and avoid 2
    // mark {1, 3} and leave [0, 2]; u = 0.6 gives index 1, so layout 2.
    if (free.isEmpty())
      for (int i = 0; i < layouts; i++) free.add(i);
    // The min keeps the index in range even if u reaches 1.
    return free.get(Math.min(free.size() - 1, (int) (u * free.size())));
  }

  /**
   * the concrete site a mission plays on, as a site key; sites without layouts keep the
   * bare base key. With no candidates or a broken "sites" task, the mission's own site stays.
   */
  public static String pick(MinecraftServer s, MissionSpec spec, List<String> recent,
      Collection<String> taken) {
    List<Cand> cands = candidates(s, spec);
    if (cands.isEmpty() || MissionTasks.broken("sites")) return spec.site;
    // Site damping compares base names, while chooseLayout() gets the full keys so it can read
    // layout numbers.
    List<String> recentBase = new ArrayList<>();
    for (String r : recent) recentBase.add(base(r));
    String picked = choose(cands, recentBase, taken,
        (MissionGen.mix(spec.seed ^ 0x5173_a11e_c0de_0ba5L) >>> 11) * 0x1.0p-53,
        Missions.CONFIG.recentWeights);
    if (picked == null) return spec.site;
    // A missing entry is treated as having no layouts, which gives the bare key.
    Site site = sites(s).get(picked);
    // separate salt from the site pick
    double layoutU = (MissionGen.mix(spec.seed ^ 0x1a70_77e5_9e3d_4c21L) >>> 11) * 0x1.0p-53;
    return key(picked, chooseLayout(site == null ? 0 : site.layouts(), picked, recent,
        Missions.CONFIG.layoutAvoid, layoutU));
  }
}
