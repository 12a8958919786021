/*
 * Resolves four UI colours for a technique id and caches the result by its string form, with ""
 * for a null id. of reads the id's JSON resource, then the common file, then COMMON_FALLBACK.
 * Whatever is chosen, a fallback included, stays cached until clear is called.
 */
package net.quatero.client.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public record Theme(int accent, int accent2, int text, int warn) {
	private static final Map<String, Theme> CACHE = new HashMap<>();
	public static final Theme COMMON_FALLBACK = new Theme(0xCFE0FF, 0xFFFFFF, 0xFFFFFF, 0xFF3B4A);

	public static void clear() {
		CACHE.clear();
	}

	public static Theme of(@Nullable class_2960 technique) {
		return of(technique == null ? "" : technique.toString());
	}

	public static Theme of(String technique) {
		return CACHE.computeIfAbsent(technique, t -> {
			// An id that fails to parse reaches read as null and falls through to the common
			// theme.
			Theme theme = t.isEmpty() ? null : read(class_2960.method_12829(t));
			if (theme == null) {
				theme = read(Quatero.id("common"));
			}
			return theme == null ? COMMON_FALLBACK : theme;
		});
	}

	@Nullable
	private static Theme read(@Nullable class_2960 id) {
		if (id == null) {
			return null;
		}
		// Example: quatero:fire reads quatero:ui_themes/fire.json.
		class_2960 path = new class_2960(id.method_12836(), "ui_themes/" + id.method_12832() + ".json");
		Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(path);
		if (resource.isEmpty()) {
			return null;
		}
		try (Reader reader = resource.get().method_43039()) {
			JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
			// A missing key takes the matching COMMON_FALLBACK colour, not the value from the
			// common file.
			return new Theme(
					rgb(object, "accent", COMMON_FALLBACK.accent),
					rgb(object, "accent2", COMMON_FALLBACK.accent2),
					rgb(object, "text", COMMON_FALLBACK.text),
					rgb(object, "warn", COMMON_FALLBACK.warn));
		} catch (Exception e) {
			// Any read, parse or number error logs the path and returns null, so the caller tries
			// the next fallback.
			Quatero.LOG.error("\u30c6\u30fc\u30de\u3092\u8aad\u3081\u306a\u304b\u3063\u305f: {}", path, e);
			return null;
		}
	}

	private static int rgb(JsonObject object, String key, int fallback) {
		// Values are hex strings with optional #; "#FF3B4A" parses to 0xFF3B4A, leaving the alpha
		// bits zero.
		return object.has(key) ? Integer.parseInt(object.get(key).getAsString().replace("#", ""), 16) : fallback;
	}
}
