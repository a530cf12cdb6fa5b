/*
 * Merges a bundled JSON catalog of night aircraft into a crafts object supplied by the caller. Any
 * mismatch in the catalog stops loading with an IllegalStateException.
 */
package com.example.serveair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

final class NightCraftCatalog {
	private NightCraftCatalog() {
	}

	static void append(final JsonObject crafts) {
		try (InputStream input = NightCraftCatalog.class.getResourceAsStream("/data/serveair/night_crafts.json")) {
			if (input == null) {
				throw new IllegalStateException("missing night aircraft catalog");
			}
			JsonObject night = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			// Set equality demands exactly these four ids, in any order, with none extra and none
			// missing.
			if (!night.keySet().equals(Set.of("night_su57", "night_f35", "night_rafale", "night_harrier_ii"))) {
				throw new IllegalStateException("night catalog IDs differ");
			}
			// Each entry is checked just before it is added. If a later entry fails, the earlier
			// ones are already in crafts.
			for (Map.Entry<String, JsonElement> entry : night.entrySet()) {
				if (crafts.has(entry.getKey())) {
					throw new IllegalStateException("duplicate craft ID " + entry.getKey());
				}
				if (entry.getValue().getAsJsonObject().getAsJsonObject("cost").size() == 0) {
					throw new IllegalStateException("empty recipe");
				}
				crafts.add(entry.getKey(), entry.getValue());
			}
		} catch (IOException exception) {
			// I/O failures, including those on close, are rethrown unchecked, so callers handle a
			// single exception type.
			throw new IllegalStateException("night catalog", exception);
		}
	}
}
