/*
 * Fetches and validates the release catalog, then downloads single release JARs and checks them
 * against the catalog's hashes. snapshot reads at most 4 MiB of JSON and checks every modid,
 * filename and hash. It then drops excluded modids from the managed set and hides testing releases
 * unless asked for them. download resolves a release's url against the same catalog address and
 * removes any file whose SHA-256 differs. Both go through get, which accepts only HTTP 200.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Client of the release server: one catalog JSON naming the managed modids and each one's releases, and the JARs. */
public final class ReleaseApi {
    /** url is resolved against the catalog's address. */
    public record Release(String modid, String version, String filename, String sha256, String url) {}
    public record Channels(String name, URI changelog, Release stable, Release testing) {}
    public record Catalog(Set<String> managed, Map<String, Channels> releases) {}
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private final String catalog;
    /** The catalog's address, or null when none is set. */
    public ReleaseApi(String catalog) { this.catalog = catalog; }

    /** Testing releases are kept only when testing is true. */
    public Catalog snapshot(boolean testing) throws IOException {
        if (catalog == null) throw new IOException("No release server set (system property thaumcraftupdater.server)");
        try (InputStream in = get(URI.create(catalog))) {
            // 4 << 20 is 4,194,304 bytes (4 MiB); a larger catalog fails before any parsing.
            Catalog raw = new Gson().fromJson(new String(FilesSupport.readBounded(in, 4 << 20), StandardCharsets.UTF_8), Catalog.class);
            Set<String> managed = new LinkedHashSet<>(raw.managed()); Map<String, Channels> releases = new LinkedHashMap<>();
            for (String id : managed) if (!UpdateEngine.validModid(id)) throw new IOException("Invalid managed modid: " + id);
            // The removal comes after the validity check, so an invalid modid fails even when it
            // is excluded. Excluded modids are removed only from managed; their entries in
            // releases are kept.
            managed.removeAll(UpdateEngine.EXCLUDED);
            for (var entry : raw.releases().entrySet()) {
                String id = entry.getKey(); Channels channels = Objects.requireNonNull(entry.getValue());
                if (!UpdateEngine.validModid(id)) throw new IOException("Invalid release modid: " + id);
                // Arrays.asList is used because either channel may be null, and List.of rejects
                // null elements.
                for (Release release : Arrays.asList(channels.stable(), channels.testing())) {
                    if (release == null) continue;
                    if (!id.equals(release.modid())) throw new IOException("Release listed under " + id + " is for " + release.modid());
                    FilesSupport.localFilename(release.filename());
                    if (release.sha256() == null || !release.sha256().matches("[0-9a-f]{64}")) throw new IOException("Invalid sha256 for " + id);
                }
                // The stable release is kept as given. With testing false, the testing channel
                // becomes null even when the server lists one, though it was still validated
                // above.
                releases.put(id, new Channels(channels.name(), channels.changelog(), channels.stable(), testing ? channels.testing() : null));
            }
            return new Catalog(Set.copyOf(managed), releases);
        } catch (RuntimeException error) {
            // A JSON syntax error, an empty body, a missing managed or releases field, or a null
            // channel all end up here as one IOException.
            throw new IOException("Malformed release catalog: " + error.getMessage(), error);
        }
    }

    /** Downloads into target and checks its SHA-256; a mismatched file is removed. */
    public void download(Release release, Path target) throws IOException {
        // Resolution follows URI rules: a relative url replaces the last path segment of the
        // catalog address, and an absolute url is used unchanged.
        try (InputStream in = get(URI.create(catalog).resolve(release.url()))) {
            // REPLACE_EXISTING lets a repeated download overwrite an earlier file at the same
            // target, such as a modid's staged JAR.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        if (!FilesSupport.sha256(target).equals(release.sha256())) {
            Files.delete(target);
            throw new IOException("Download checksum mismatch: " + release.filename());
        }
    }

    private static InputStream get(URI uri) throws IOException {
        HttpResponse<InputStream> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers still see it, and reports the interruption as
            // an IOException subtype that callers can tell apart.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while fetching " + uri);
        } catch (IOException error) {
            throw new IOException("Cannot reach " + uri + ": " + error, error);
        }
        if (response.statusCode() == 200) return response.body();
        // The unread body is closed to release the connection before the status error is thrown.
        response.body().close();
        throw new IOException("HTTP " + response.statusCode() + " from " + uri);
    }
}
