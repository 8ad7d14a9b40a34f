/*
 * Drives the updater end to end against a local HTTP server that serves a catalog and mod JARs
 * from a temporary folder, with a fresh game folder for each test. Helpers build mod JARs in
 * memory and install them into mods/. They also publish releases, and each publish rewrites
 * catalog.json from the accumulated releases map. The first tests run whole jobs: launch,
 * install-once, client review, dedicated-server offers, self-update and recovery after an
 * interrupted commit. The rest check dependency conflicts, commit rollback, mode choice, version
 * order, metadata and download checks.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the code as the start joins it, against a catalog served from a temporary folder, then the rules they rest on. */
class UpdaterTest {
    /**
     * Both contexts share the game and loader versions and differ only in side, which decides
     * whether ask offers go to a review or are only logged.
     */
    static final UpdateEngine.Context CLIENT = new UpdateEngine.Context("1.20.1", "47.2.0", "CLIENT"),
            SERVER = new UpdateEngine.Context("1.20.1", "47.2.0", "SERVER");
    /**
     * JUnit gives each test a fresh, empty game folder and a separate folder that the HTTP server
     * uses as its root.
     */
    @TempDir Path game;
    @TempDir Path served;
    HttpServer server;
    final List<String> log = new ArrayList<>();
    /**
     * Accumulates across publish calls in insertion order, so the catalog lists every modid
     * published so far; publishing an id again replaces its release.
     */
    final Map<String, ReleaseApi.Channels> releases = new LinkedHashMap<>();

    @BeforeEach void serve() throws IOException {
        // Port 0 on loopback lets the system pick a free port, which address reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Maps the request path straight onto the served folder, so /catalog.json becomes
            // served/catalog.json; substring drops the leading slash.
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
            // A missing file and an empty one both answer 404 with length -1, meaning no body.
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        Files.createDirectories(game.resolve("mods"));
    }
    @AfterEach void stop() { server.stop(0); }

    String address() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog.json"; }
    UpdateEngine engine() { return new UpdateEngine(new ReleaseApi(address()), log::add); }

    /**
     * Implementation-Version is set only when one is given, which the metadata test uses to fill
     * ${file.jarVersion}.
     */
    static byte[] jar(String implementationVersion, Map<String, byte[]> entries) throws IOException {
        Manifest manifest = new Manifest(); manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (implementationVersion != null) manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implementationVersion);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (var entry : entries.entrySet()) { out.putNextEntry(new ZipEntry(entry.getKey())); out.write(entry.getValue()); }
        }
        return bytes.toByteArray();
    }
    /**
     * moreToml is appended after the first [[mods]] table, so it can add dependency tables or a
     * second mod.
     */
    static byte[] mod(String id, String version, String moreToml) throws IOException {
        return jar(null, Map.of("META-INF/mods.toml", ("[[mods]]\nmodId=\"" + id + "\"\nversion=\"" + version + "\"\n" + moreToml).getBytes(StandardCharsets.UTF_8)));
    }
    Path install(String filename, byte[] jar) throws IOException { return Files.write(game.resolve("mods").resolve(filename), jar); }
    /** Serves the JAR and lists it as the modid's stable release in the catalog, which manages every listed modid. */
    ReleaseApi.Release publish(String id, String version) throws IOException {
        // The checksum is taken from the served file, so overwriting that file later makes
        // downloads mismatch, as the release API test does.
        String filename = id + "-" + version + ".jar"; Path file = Files.write(served.resolve(filename), mod(id, version, ""));
        ReleaseApi.Release release = new ReleaseApi.Release(id, version, filename, FilesSupport.sha256(file), filename);
        releases.put(id, new ReleaseApi.Channels(id, URI.create("https://example.invalid/" + id), release, null));
        // The whole catalog is rewritten each time, with the managed set taken from the keys of
        // releases.
        Files.writeString(served.resolve("catalog.json"), new Gson().toJson(new ReleaseApi.Catalog(releases.keySet(), releases)));
        return release;
    }
    List<String> mods() throws IOException {
        try (Stream<Path> files = Files.list(game.resolve("mods"))) { return files.map(file -> file.getFileName().toString()).sorted().toList(); }
    }

    @Test void yesUpdateReplacesTheJarAndItsDuplicate() throws IOException {
        // Two copies of examplemod, 1.2 and 1.1, plus othermod, which the catalog never lists and
        // so should be left alone.
        install("examplemod-1.2.jar", mod("examplemod", "1.2", "")); install("examplemod-1.1.jar", mod("examplemod", "1.1", ""));
        install("othermod.jar", mod("othermod", "1.0", "")); publish("examplemod", "1.3");
        // launch takes the server address from this property; clearing it in finally keeps it from
        // leaking into other tests.
        System.setProperty("thaumcraftupdater.server", address());
        try { Updater.launch(game, SERVER); } finally { System.clearProperty("thaumcraftupdater.server"); }
        assertEquals(List.of("examplemod-1.3.jar", "othermod.jar"), mods());
    }

    @Test void installOnceInstallsOnlyWhitelistedStableReleases() throws IOException {
        // Deleting mods shows that installOnce works in a game folder that has none.
        Files.delete(game.resolve("mods")); publish("examplemod", "1.0");
        Files.createDirectories(game.resolve("config"));
        // stranger is not in the catalog, so only examplemod should be installed and stranger
        // logged as skipped.
        Files.writeString(game.resolve("config/thaumcraftupdater.json"), "{\"installOnce\":[\"examplemod\",\"stranger\"]}");
        assertEquals(1, engine().run(game, SERVER).updated());
        assertEquals(List.of("examplemod-1.0.jar"), mods());
        assertTrue(log.contains("Skipping non-whitelisted/excluded installOnce modid: stranger"));
    }

    @Test void clientReviewDownloadsAtOnceAppliesOfflineAndIgnoresVersions() throws IOException {
        // As the dedicated-server test's log shows, 1.0 to 2.0 is offered as ASK, so nothing is
        // applied while the session is open.
        install("askmod-1.0.jar", mod("askmod", "1.0", "")); publish("askmod", "2.0");
        try (UpdateEngine.Session session = engine().start(game, CLIENT)) {
            assertEquals(0, session.result().updated());
            // The review answers JSON commands: an unknown action returns an error text, and
            // update records the choice in the returned state.
            assertTrue(session.review().handle("{\"action\":\"drop\",\"modid\":\"askmod\"}").contains("Unknown update action"));
            assertTrue(session.review().handle("{\"action\":\"update\",\"modid\":\"askmod\"}").contains("\"choices\":{\"askmod\":\"update\"}"));
        }
        // The release server is unreachable; the approved download and the cached whitelist are enough.
        assertEquals(1, new UpdateEngine(new ReleaseApi(null), log::add).run(game, CLIENT).updated());
        assertEquals(List.of("askmod-2.0.jar"), mods());
        // Ignoring 3.0 hides that version only: the next start has no review, while publishing 3.1
        // brings one back.
        publish("askmod", "3.0");
        try (UpdateEngine.Session session = engine().start(game, CLIENT)) { session.review().handle("{\"action\":\"ignore\",\"modid\":\"askmod\"}"); }
        try (UpdateEngine.Session session = engine().start(game, CLIENT)) { assertNull(session.review()); }
        publish("askmod", "3.1");
        try (UpdateEngine.Session session = engine().start(game, CLIENT)) { assertNotNull(session.review()); }
    }

    @Test void dedicatedServerOnlyLogsAskOffers() throws IOException {
        install("askmod-1.0.jar", mod("askmod", "1.0", "")); publish("askmod", "2.0");
        assertEquals(0, engine().run(game, SERVER).updated());
        assertEquals(List.of("askmod-1.0.jar"), mods());
        assertTrue(log.contains("ASK update skipped on dedicated server: askmod 2.0"));
    }

    @Test void selfUpdateAppliesAfterTheGameExits() throws Exception {
        // run only stages the new self JAR; the running 1.0 JAR stays in place until SelfUpdate
        // swaps it.
        install("thaumcraftupdater-1.0.jar", mod(UpdateEngine.SELF, "1.0", "")); publish(UpdateEngine.SELF, "1.1");
        assertTrue(engine().run(game, SERVER).message().endsWith("self-update staged for the next launch"));
        assertEquals(List.of("thaumcraftupdater-1.0.jar"), mods());
        // A one-second sleep process plays the game whose exit SelfUpdate waits for; this needs a
        // sleep command on the PATH.
        Process running = new ProcessBuilder("sleep", "1").start();
        // SelfUpdate.main gets the game folder and that process id, and the test expects it to
        // return only after the process has ended.
        SelfUpdate.main(new String[] {game.toString(), String.valueOf(running.pid())});
        assertFalse(running.isAlive());
        assertEquals(List.of("thaumcraftupdater-1.1.jar"), mods());
    }

    @Test void startAfterAnInterruptedCommitRestoresMods() throws IOException {
        Path old = install("examplemod-1.0.jar", mod("examplemod", "1.0", ""));
        // Builds a commit by hand: the staged file at index 0 belongs to the first transaction
        // entry.
        UpdateTransaction transaction = new UpdateTransaction(game); Path batch = transaction.newBatch();
        ReleaseApi.Release release = publish("examplemod", "1.1");
        Files.copy(served.resolve(release.filename()), UpdateTransaction.staged(batch, 0));
        transaction.commit(batch, List.of(UpdateEngine.transactionEntry(List.of(new UpdateTransaction.Original(old.getFileName().toString(),
                FilesSupport.sha256(old))), release)));
        // Removing the committed marker makes the batch look interrupted mid-commit, so the next
        // run, even offline, should restore the original bytes.
        Files.delete(batch.resolve("committed"));
        new UpdateEngine(new ReleaseApi(null), log::add).run(game, SERVER);
        assertEquals(List.of("examplemod-1.0.jar"), mods());
        assertArrayEquals(mod("examplemod", "1.0", ""), Files.readAllBytes(old));
    }

    // The rules that the jobs rest on.
    @Test void dependencyConflictSkipsTheUpdateAndKeepsTheOriginals() throws IOException {
        install("examplemod-1.0.jar", mod("examplemod", "1.0", ""));
        // addon accepts examplemod from 1.0 up to but not including 1.1, so publishing 1.1 would
        // break it.
        install("addon.jar", mod("addon", "1.0", "[[dependencies.addon]]\nmodId=\"examplemod\"\nmandatory=true\nversionRange=\"[1.0,1.1)\"\n"));
        // addon is published at its installed version so that the catalog manages it; the conflict
        // should stop every update in the run.
        publish("addon", "1.0"); publish("examplemod", "1.1");
        UpdateEngine.Result result = engine().run(game, SERVER);
        assertEquals(0, result.updated());
        assertTrue(result.message().contains("Dependency conflict: addon needs examplemod [1.0,1.1), found 1.1"), result.message());
        assertEquals(List.of("addon.jar", "examplemod-1.0.jar"), mods());
    }

    @Test void failingCommitLeavesModsAsTheyWere() throws IOException {
        Path first = install("a-1.0.jar", mod("amod", "1.0", "")); install("b-1.0.jar", mod("bmod", "1.0", ""));
        UpdateTransaction transaction = new UpdateTransaction(game); Path batch = transaction.newBatch();
        ReleaseApi.Release a = publish("amod", "1.1"), b = publish("bmod", "1.1");
        Files.copy(served.resolve(a.filename()), UpdateTransaction.staged(batch, 0));
        Files.copy(served.resolve(b.filename()), UpdateTransaction.staged(batch, 1));
        // The second entry's checksum is not computed from b-1.0.jar, unlike the first; the test
        // expects commit to throw and both JARs to remain as installed.
        var entries = List.of(UpdateEngine.transactionEntry(List.of(new UpdateTransaction.Original("a-1.0.jar", FilesSupport.sha256(first))), a),
                UpdateEngine.transactionEntry(List.of(new UpdateTransaction.Original("b-1.0.jar", "0".repeat(64))), b));
        assertThrows(IOException.class, () -> transaction.commit(batch, entries));
        assertEquals(List.of("a-1.0.jar", "b-1.0.jar"), mods());
    }

    @Test void configModeFollowsTestingThenMajorThenMinor() {
        // The cases show the arguments as major ASK, minor YES and testing NO: a testing target
        // wins even for a minor step, and 1.2 to 1.10 counts as minor.
        UpdaterConfig config = new UpdaterConfig(UpdateMode.ASK, UpdateMode.YES, UpdateMode.NO, List.of());
        assertEquals(UpdateMode.NO, config.mode(Version.parse("1.2"), Version.parse("1.3-beta.1")));
        assertEquals(UpdateMode.ASK, config.mode(Version.parse("1.9"), Version.parse("2.0")));
        assertEquals(UpdateMode.YES, config.mode(Version.parse("1.2"), Version.parse("1.10")));
    }

    @Test void versionsOrderAsMavenAndRejectOthers() {
        assertTrue(Version.parse("1.4-beta").compareTo(Version.parse("1.4")) < 0);
        // 1.10 sorts above 1.9 numerically, not as text.
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9")) > 0);
        // Null, empty, a leading letter, an empty group and a hyphen with no qualifier all fail
        // the pattern.
        for (String bad : new String[] {null, "", "v1.2", "1..2", "1.2-"}) assertThrows(IllegalArgumentException.class, () -> Version.parse(bad));
    }

    @Test void metadataResolvesJarVersionAndEmbeddedJars(@TempDir Path folder) throws IOException {
        // ${file.jarVersion} should resolve from each JAR's own manifest: 2.5 for the outer JAR
        // and 0.3 for the one nested under META-INF/jarjar.
        byte[] inner = jar("0.3", Map.of("META-INF/mods.toml", "[[mods]]\nmodId=\"innermod\"\nversion=\"${file.jarVersion}\"\n".getBytes(StandardCharsets.UTF_8)));
        Path outer = Files.write(folder.resolve("outer.jar"), jar("2.5", Map.of("META-INF/jarjar/inner.jar", inner,
                "META-INF/mods.toml", "[[mods]]\nmodId=\"outermod\"\nversion=\"${file.jarVersion}\"\n".getBytes(StandardCharsets.UTF_8))));
        ModMetadata metadata = ModMetadata.read(outer);
        assertEquals(Map.of("outermod", "2.5"), metadata.mods());
        assertEquals(Map.of("innermod", "0.3"), metadata.embeddedMods());
        Path bad = Files.write(folder.resolve("bad.jar"), mod("Bad-Id", "1.0", ""));
        // An invalid modid makes read throw, but scan ignores such a JAR when it holds no managed
        // modid and throws only when it does.
        assertThrows(IOException.class, () -> ModMetadata.read(bad));
        assertEquals(Map.of(), ModMetadata.scan(bad, Set.of("examplemod")).mods());
        Path managed = Files.write(folder.resolve("managed.jar"), mod("examplemod", "1.0", "[[mods]]\nmodId=\"Bad-Id\"\n"));
        assertThrows(IOException.class, () -> ModMetadata.scan(managed, Set.of("examplemod")));
    }

    @Test void releaseApiRejectsCorruptDownloadsAndMalformedCatalogs() throws IOException {
        ReleaseApi.Release release = publish("examplemod", "1.0");
        // Overwriting the served JAR after publish leaves the catalog checksum stale, so download
        // must fail and leave no target file behind.
        Files.write(served.resolve(release.filename()), mod("examplemod", "6.6", ""));
        Path target = game.resolve("download.jar");
        assertThrows(IOException.class, () -> new ReleaseApi(address()).download(release, target));
        assertFalse(Files.exists(target));
        // Every modid field now reads othermod while the map key and managed set still say
        // examplemod, which snapshot should reject.
        Files.writeString(served.resolve("catalog.json"), Files.readString(served.resolve("catalog.json")).replace("\"modid\":\"examplemod\"", "\"modid\":\"othermod\""));
        assertThrows(IOException.class, () -> new ReleaseApi(address()).snapshot(false));
    }
}
