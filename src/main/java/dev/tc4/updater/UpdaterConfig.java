/*
 * Loads the player's update policy and picks the mode that applies to each candidate version. read
 * falls back field by field to ASK for major, YES for minor and NO for testing updates. It
 * validates every installOnce modid and wraps any JSON or enum error as an IOException.
 * mode(Version, Version) then routes each candidate to one of the three settings.
 */
package dev.tc4.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The player's update policy, from config/thaumcraftupdater.json in the game directory. */
public record UpdaterConfig(UpdateMode majorUpdates, UpdateMode minorUpdates, UpdateMode testingUpdates, List<String> installOnce) {
    /** A missing file or field keeps the default; anything malformed throws. */
    public static UpdaterConfig read(Path game) throws IOException {
        Path file = game.resolve("config/thaumcraftupdater.json");
        if (!Files.exists(file)) return new UpdaterConfig(UpdateMode.ASK, UpdateMode.YES, UpdateMode.NO, List.of());
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            List<String> installOnce = new ArrayList<>();
            // A missing installOnce counts as an empty list. A non-string element makes
            // getAsString throw, which is reported as malformed.
            for (JsonElement id : json.has("installOnce") ? json.getAsJsonArray("installOnce") : new JsonArray()) {
                if (!UpdateEngine.validModid(id.getAsString())) throw new IOException("Invalid installOnce modid: " + id);
                installOnce.add(id.getAsString());
            }
            return new UpdaterConfig(mode(json, "majorUpdates", UpdateMode.ASK), mode(json, "minorUpdates", UpdateMode.YES),
                    mode(json, "testingUpdates", UpdateMode.NO), List.copyOf(installOnce));
        } catch (RuntimeException error) {
            throw new IOException("Malformed " + file + ": " + error.getMessage(), error);
        }
    }
    private static UpdateMode mode(JsonObject json, String key, UpdateMode fallback) {
        // A value must match a constant name exactly, such as ASK; "ask" makes valueOf throw,
        // which read reports as malformed.
        return json.has(key) ? UpdateMode.valueOf(json.get(key).getAsString()) : fallback;
    }
    /** Testing candidates follow testingUpdates; others follow majorUpdates when their first number is higher. */
    public UpdateMode mode(Version current, Version candidate) {
        if (candidate.testing()) return testingUpdates;
        // Only the major part decides: a candidate whose major compares equal to or lower than the
        // current one follows minorUpdates.
        return candidate.major().compareTo(current.major()) > 0 ? majorUpdates : minorUpdates;
    }
}
