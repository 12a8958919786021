/*
 * Loads per-boss cinematic tables from JSON resources, turning each top-level object into an
 * immutable Cine and collecting those with a positive hp into a phase list ordered from highest to
 * lowest. get() is the entry point: it caches one result per id, and on a first request calls
 * load(), which reads the resource and passes the root object to parse(), which builds each scene
 * with cine(). Results, failures included, stay cached until clear() runs, so an edited file is
 * seen only after clearing.
 */
package net.quatero.survival.mission.cine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.quatero.Quatero;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 主要ボスの演出の表（boss_cines/&lt;id&gt;.json）を読む。1ボス = 1ファイルで、トップレベルの各オブジェクトが 1 シーンになる。
 *
 * <p>
 * シーンのキー: "ticks"（既定 100）、"hp"（0 より大きければフェーズとして扱う）、"freeze"（既定はショットがあれば true）、
 * "shots" [ { "t", "cam", "boss", "look", "fov", "cut", "return" } ]、"slow" [ { "t", "len", "rate" } ]、
 * "subs" [ { "t", "key", "len", "voice" } ]、"sounds" [ { "t", "id", "vol", "pitch", "at" } ]、
 * "acts" [ { "t", "do", … } ]。
 */
public final class CineData {

	public record Shot(int t, String cam, double @Nullable [] boss, String look,
			double fov, boolean cut, boolean ret) {
	}

	public record Slow(int t, int len, float rate) {
	}

    public record Sub(int t, String key, int len, String voice) {
	}

	public record Snd(int t, class_2960 id, float vol, float pitch, String at) {
	}

	public record Act(int t, String what, JsonObject o) {
	}

	/**
	 * Every list is an immutable copy made in cine(); shots and acts are ordered by t, while
	 * slows, subs and sounds keep file order.
	 */
	public record Cine(String name, int ticks, boolean freeze, float hp, List<Shot> shots, List<Slow> slows,
			List<Sub> subs, List<Snd> sounds, List<Act> acts) {

		/** このシーンがカメラを動かすか（ショットが 1 つでもあるか） */
		public boolean camera() {
			return !shots.isEmpty();
		}

		/** 最初の “return” ショットの時刻。なければ ticks の 14 ティック前（0 未満にはしない） */
		public int returnAt() {
			// Shots are sorted by t, so the first flagged shot is also the earliest; with no
			// flagged shot, ticks 100 gives 86 and ticks 10 gives 0.
			for (Shot s : shots)
				if (s.ret())
					return s.t();
			return Math.max(0, ticks - 14);
		}
	}

	/** 1 ボス分の演出データ。{@code cines} は全シーン、{@code phases} は {@code hp>0} のものだけを体力の高い順に。 */
	public record Table(String id, Map<String, Cine> cines, List<Cine> phases) {

		public @Nullable Cine get(String name) {
			return cines.get(name);
		}
	}

	// 読めなかった表も空の Optional として覚えておく
	private static final Map<String, Optional<Table>> CACHE = new HashMap<>();

	/**
	 * Next get() for each id reads its file again, including ids that failed before.
	 */
	public static void clear() {
		CACHE.clear();
	}

	/**
	 * A null or empty id returns null without touching the cache. A failed load is stored as an
	 * empty Optional because computeIfAbsent stores nothing for a null result; otherwise a missing
	 * file would be looked up and logged on every call.
	 */
	public static @Nullable Table get(MinecraftServer server, String id) {
		if (id == null || id.isEmpty())
			return null;
		return CACHE.computeIfAbsent(id, k -> Optional.ofNullable(load(server, k))).orElse(null);
	}

	private static @Nullable Table load(MinecraftServer server, String id) {
		class_2960 loc = Quatero.id("boss_cines/" + id + ".json");
		var res = server.method_34864().method_14486(loc);
		if (res.isEmpty()) {
			Quatero.LOG.error("主要ボスの演出の表 {} が無い（{}）", id, loc);
			return null;
		}
		// Any exception, such as a root that is not an object or an entry missing a required key,
		// is logged and rejects the whole table rather than keeping part of it.
		try (Reader r = res.get().method_43039()) {
			return parse(id, JsonParser.parseReader(r).getAsJsonObject());
		} catch (Exception exception) {
			Quatero.LOG.error("主要ボスの演出の表 {} を読めない", id, exception);
			return null;
		}
	}

	/** JSON を表に組み立てる。オブジェクトでない値は飛ばす。 */
	public static Table parse(String id, JsonObject root) {
		Map<String, Cine> cines = new LinkedHashMap<>();
		List<Cine> phases = new ArrayList<>();
		for (var e : root.entrySet()) {
			if (!e.getValue().isJsonObject())
				continue;
			Cine c = cine(e.getKey(), e.getValue().getAsJsonObject());
			cines.put(c.name(), c);
			// A scene without an hp key gets 0 and is therefore never a phase.
			if (c.hp() > 0)
				phases.add(c);
		}
		// hp の高い順
		phases.sort((a, b) -> Float.compare(b.hp(), a.hp()));
		return new Table(id, cines, List.copyOf(phases));
	}

	static Cine cine(String name, JsonObject o) {
		// Key t in every entry, len and rate in slow entries, key in subs, id in sounds and do in
		// acts are read without a presence check, so a missing one throws and load() rejects the
		// table.
		int ticks = o.has("ticks") ? o.get("ticks").getAsInt() : 100;
		List<Shot> shots = new ArrayList<>();
		if (o.has("shots"))
			for (JsonElement je : o.getAsJsonArray("shots")) {
				JsonObject j = je.getAsJsonObject();
				shots.add(new Shot(j.get("t").getAsInt(), str(j, "cam", ""), j.has("boss") ? dbl(j.getAsJsonArray("boss")) : null, str(j, "look", ""), j.has("fov") ? j.get("fov").getAsDouble() : 0, j.has("cut") && j.get("cut").getAsBoolean(), j.has("return") && j.get("return").getAsBoolean()));
			}
		shots.sort((a, b) -> Integer.compare(a.t(), b.t()));
		List<Slow> slows = new ArrayList<>();
		if (o.has("slow"))
			for (JsonElement je : o.getAsJsonArray("slow")) {
				JsonObject j = je.getAsJsonObject();
				slows.add(new Slow(j.get("t").getAsInt(), j.get("len").getAsInt(), j.get("rate").getAsFloat()));
			}
		List<Sub> subs = new ArrayList<>();
		if (o.has("subs"))
			for (JsonElement je : o.getAsJsonArray("subs")) {
				JsonObject j = je.getAsJsonObject();
				subs.add(new Sub(j.get("t").getAsInt(), j.get("key").getAsString(), j.has("len") ? j.get("len").getAsInt() : 40, str(j, "voice", "")));
			}
		List<Snd> sounds = new ArrayList<>();
		if (o.has("sounds"))
			for (JsonElement je : o.getAsJsonArray("sounds")) {
				JsonObject j = je.getAsJsonObject();
				sounds.add(new Snd(j.get("t").getAsInt(), new class_2960(j.get("id").getAsString()), j.has("vol") ? j.get("vol").getAsFloat() : 1, j.has("pitch") ? j.get("pitch").getAsFloat() : 1, str(j, "at", "center")));
			}
		List<Act> acts = new ArrayList<>();
		if (o.has("acts")) {
			for (JsonElement je : o.getAsJsonArray("acts")) {
				JsonObject j = je.getAsJsonObject();
				// The whole entry object is kept, so extra keys of an action stay readable beside
				// t and do.
				acts.add(new Act(j.get("t").getAsInt(), j.get("do").getAsString(), j));
			}
		}
		acts.sort((a, b) -> Integer.compare(a.t(), b.t()));
		// Computed after shots are read, so a scene with at least one shot freezes unless the JSON
		// says otherwise.
		boolean freeze = o.has("freeze") ? o.get("freeze").getAsBoolean() : !shots.isEmpty();
		float hp = o.has("hp") ? o.get("hp").getAsFloat() : 0;
		return new Cine(name, ticks, freeze, hp, List.copyOf(shots), List.copyOf(slows), List.copyOf(subs), List.copyOf(sounds), List.copyOf(acts));
	}

	static String str(JsonObject o, String k, String def) {
		return o.has(k) ? o.get(k).getAsString() : def;
	}

	static double[] dbl(JsonArray a) {
		double[] r = new double[a.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = a.get(i).getAsDouble();
		return r;
	}

}
