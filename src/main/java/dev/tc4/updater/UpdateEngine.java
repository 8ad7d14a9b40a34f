/*
 * Decides at game startup which server-managed mods to update or install, and applies them as one
 * batch while holding the updater lock. start takes the lock and runs the transaction's recover
 * and cleanup steps. update then fetches the release catalog, scans the mods folder and sorts work
 * into three kinds: stored approvals, automatic updates and install-once requests. It either
 * applies them or hands the pending offers to an UpdateReview. Downloads are staged by index into
 * a batch, checked for identity and dependency consistency, and committed together, while the
 * updater's own JAR goes through SelfUpdate. The lock stays held until the returned Session is
 * closed, which run does automatically.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

/** Coordinates release checking, user review, and transactional mod application. */
public final class UpdateEngine {
    public record Context(String minecraft, String forge, String side) {}
    public record Result(int updated, String message) {}
    /**
     * Closing the session releases the lock taken in start, so whoever receives the session owns
     * the lock; review is null unless ASK updates are waiting on a client.
     */
    public record Session(Result result, UpdateTransaction.Guard guard, UpdateReview review) implements AutoCloseable {
        @Override public void close() throws IOException { guard.close(); }
    }
    /**
     * newest is the highest-versioned JAR declaring a managed modid, and all lists every such JAR,
     * highest first.
     */
    private record Installed(ModMetadata newest, List<ModMetadata> all) {
        /**
         * Fingerprints each JAR as its local filename plus SHA-256, in highest-first order, so
         * index 0 is the file being replaced and the rest are duplicates. An approval is honoured
         * only while this list still equals the one stored with it.
         */
        List<UpdateTransaction.Original> originals() throws IOException {
            List<UpdateTransaction.Original> result = new ArrayList<>();
            for (ModMetadata mod : all) {
                FilesSupport.regularFile(mod.file());
                result.add(new UpdateTransaction.Original(FilesSupport.localFilename(mod.file().getFileName().toString()),
                        FilesSupport.sha256(mod.file())));
            }
            return List.copyOf(result);
        }
    }
    private record Planned(Installed installed, ReleaseApi.Release release,
                           List<UpdateTransaction.Original> originals, Path prepared) {}
    /**
     * review is written by update and read by start; start resets it on every call so a review
     * never carries over between sessions.
     */
    private final ReleaseApi api; private final Consumer<String> log; private UpdateReview review;
    public UpdateEngine(ReleaseApi api, Consumer<String> log) { this.api = api; this.log = log; }
    /** Runs a complete update session and releases the updater lock afterwards. */
    public Result run(Path gameDirectory, Context context) {
        // Closing the session releases the lock even though the result is returned from inside the
        // block; a failure to release becomes StartupBlocked instead of a result.
        try (Session session = start(gameDirectory, context)) {
            return session.result;
        } catch (IOException error) {
            throw new UpdateTransaction.StartupBlocked("Cannot release updater lock", error);
        }
    }

    /**
     * Order matters here: the lock is taken before the config is read or recover runs, and a
     * config error is held back until recover and cleanup have run, so a bad config does not stop
     * them.
     */
    public Session start(Path gameDirectory, Context context) {
        UpdateTransaction transaction = new UpdateTransaction(gameDirectory);
        UpdateTransaction.Guard guard = null;
        try {
            review = null;
            guard = transaction.lock();
            UpdaterConfig config = null;
            IOException configError = null;
            try {
                config = UpdaterConfig.read(gameDirectory);
            } catch (IOException error) {
                configError = error;
            }
            transaction.recover();
            transaction.cleanupCompleted(log);
            Result result;
            try {
                // Any ordinary failure, including the deferred config error, turns into a
                // zero-update result that keeps the original mods; only StartupBlocked escapes to
                // stop startup.
                if (configError != null) throw configError;
                result = update(gameDirectory, context, transaction, config);
            } catch (UpdateTransaction.StartupBlocked error) {
                throw error;
            } catch (IOException | RuntimeException error) {
                String reason = "Update skipped; original mods retained: " + error.getMessage();
                log.accept(reason);
                result = new Result(0, reason);
            }
            return new Session(result, guard, review);
        } catch (IOException | RuntimeException error) {
            if (guard != null) {
                try { guard.close(); } catch (IOException closeError) { error.addSuppressed(closeError); }
            }
            if (error instanceof UpdateTransaction.StartupBlocked blocked) throw blocked;
            throw new UpdateTransaction.StartupBlocked("Cannot lock updater state safely", error);
        }
    }

    /**
     * Any exception thrown from here makes start report the update as skipped. The result count
     * covers only non-self mods committed in this batch.
     */
    private Result update(Path game, Context context, UpdateTransaction transaction, UpdaterConfig config) throws IOException {
        ReviewStore store = new ReviewStore(game);
        log.accept("Checking server-managed modids and releases before Forge mod scanning");
        Set<String> managed; Map<String, ReleaseApi.Channels> catalog;
        try {
            // Testing releases are requested unless testingUpdates is NO. The whitelist is cached
            // after every successful check so a later offline start can still validate approvals.
            ReleaseApi.Catalog snapshot = api.snapshot(config.testingUpdates() != UpdateMode.NO);
            managed = snapshot.managed(); catalog = snapshot.releases();
            FilesSupport.writeAtomic(game.resolve(".thaumcraftupdater/managed-modids.json"),
                    new Gson().toJson(managed.stream().sorted().toList()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            // Offline fallback: with nothing approved the error propagates. Otherwise the cached
            // whitelist is used with an empty catalog, which leaves no automatic updates or
            // install-once releases, only previously approved downloads.
            if (store.approvals().isEmpty()) throw error;
            managed = cachedManaged(game); catalog = Map.of();
            log.accept("Release check failed; applying previously approved downloads only with the last server whitelist: " + error.getMessage());
        }
        Set<String> requested = new LinkedHashSet<>();
        for (String id : config.installOnce()) {
            if (managed.contains(id)) requested.add(id); else log.accept("Skipping non-whitelisted/excluded installOnce modid: " + id);
        }
        Path modsDirectory = game.resolve("mods");
        // The mods directory is created only when an install-once request needs it; otherwise a
        // missing directory ends the run with no changes.
        if (!Files.exists(modsDirectory) && !requested.isEmpty()) Files.createDirectory(modsDirectory);
        if (!Files.isDirectory(modsDirectory)) return new Result(0, "No mods directory");

        Map<String, List<ModMetadata>> candidates = new LinkedHashMap<>();
        Map<String, String> externalVersions = new HashMap<>(); Set<String> present = new HashSet<>();
        try (Stream<Path> files = Files.list(modsDirectory)) {
            // Only .jar files, matched case-insensitively, are scanned, and sorting makes
            // duplicate ordering and log output deterministic.
            for (Path jar : files.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).sorted().toList()) {
                ModMetadata metadata = ModMetadata.scan(jar, managed);
                // present includes embedded modids, so install-once is also skipped for mods
                // shipped inside another JAR. Embedded and unmanaged versions feed dependency
                // checks as external versions.
                present.addAll(metadata.mods().keySet()); present.addAll(metadata.embeddedMods().keySet());
                metadata.embeddedMods().forEach((id, version) -> newestExternal(externalVersions, id, version));
                for (var mod : metadata.mods().entrySet()) {
                    if (managed.contains(mod.getKey())) {
                        // Managed JARs are checked as regular files and their versions parsed up
                        // front, before any plan is made.
                        FilesSupport.regularFile(jar); Version.parse(mod.getValue());
                        candidates.computeIfAbsent(mod.getKey(), ignored -> new ArrayList<>()).add(metadata);
                    } else newestExternal(externalVersions, mod.getKey(), mod.getValue());
                }
            }
        }
        Map<String, Installed> owners = new LinkedHashMap<>();
        for (var entry : candidates.entrySet()) {
            String id = entry.getKey(); List<ModMetadata> jars = entry.getValue();
            // Sorts descending by the version of this modid, so jars.get(0) is the newest; with
            // copies at 1.2.0 and 1.3.0, newest is 1.3.0 and both files stay listed as originals.
            jars.sort((a, b) -> Version.parse(b.mods().get(id)).compareTo(Version.parse(a.mods().get(id))));
            owners.put(id, new Installed(jars.get(0), List.copyOf(jars)));
            if (jars.size() > 1) log.accept("Managed duplicates: " + id + "; using highest version " + jars.get(0).mods().get(id) + " from " + jars.get(0).file().getFileName() + "; all " + jars.size() + " files remain unless updated");
        }
        requested.removeIf(id -> {
            if (!present.contains(id)) return false;
            log.accept("Skipping installOnce for already installed modid: " + id); return true;
        });

        List<Planned> updates = new ArrayList<>(); Set<String> approvedIds = new HashSet<>();
        // Each stored approval is revalidated against what is installed right now.
        for (ReviewStore.Approval approval : store.approvals()) {
            if (!managed.contains(approval.modid())) {
                log.accept("Previously approved update suspended by server whitelist: " + approval.modid());
                continue;
            }
            Installed old = owners.get(approval.modid());
            // An approval whose exact single-mod version and hash are already installed was
            // applied on an earlier launch, so it is dropped from the store instead of being
            // reapplied.
            if (old != null && old.newest.mods().equals(Map.of(approval.modid(), approval.release().version()))
                    && FilesSupport.sha256(old.newest.file()).equals(approval.release().sha256())) {
                store.remove(List.of(approval.modid())); continue;
            }
            // A missing mod, changed originals, or a release no newer than the installed one makes
            // the approval stale. Throwing aborts this whole run rather than applying part of it.
            if (old == null || !old.originals().equals(approval.originals()) || Version.parse(approval.release().version())
                    .compareTo(Version.parse(old.newest.mods().get(approval.modid()))) <= 0)
                throw new IOException("Approved update no longer matches installed mod: " + approval.modid());
            requireReplaceable(approval.modid(), old); approvedIds.add(approval.modid());
            Path prepared = store.staged(approval); FilesSupport.regularFile(prepared);
            if (!FilesSupport.sha256(prepared).equals(approval.release().sha256())) throw new IOException("Approved download checksum mismatch");
            updates.add(new Planned(old, approval.release(), approval.originals(), prepared));
        }
        List<Planned> automatic = new ArrayList<>(); List<UpdateReview.Offer> offers = new ArrayList<>(); boolean needsReview = false;
        for (var entry : owners.entrySet()) {
            String id = entry.getKey(); Installed old = entry.getValue();
            ReleaseApi.Channels channels = catalog.get(id);
            // Mods without a catalog entry, or with an approval already planned, get no new offer.
            if (channels == null || approvedIds.contains(id)) continue;
            Version current = Version.parse(old.newest.mods().get(id));
            List<ReleaseApi.Release> releases = new ArrayList<>();
            if (channels.stable() != null) releases.add(channels.stable()); if (channels.testing() != null) releases.add(channels.testing());
            // Releases are tried highest version first; the first one that is newer than current,
            // not ignored in the store, and not given mode NO by config wins. With current 1.0,
            // testing 1.2 and stable 1.1, version 1.1 is considered only if 1.2 is ignored or its
            // mode is NO.
            releases.sort((a, b) -> Version.parse(b.version()).compareTo(Version.parse(a.version())));
            ReleaseApi.Release release = null; UpdateMode mode = UpdateMode.NO;
            for (ReleaseApi.Release candidate : releases) {
                Version version = Version.parse(candidate.version());
                if (version.compareTo(current) <= 0 || store.ignored(id, candidate.version())) continue;
                UpdateMode candidateMode = config.mode(current, version);
                if (candidateMode == UpdateMode.NO) { log.accept("Skipping update by configured policy: " + id + " " + candidate.version()); continue; }
                release = candidate; mode = candidateMode; break;
            }
            if (release == null) continue;
            requireReplaceable(id, old);
            List<UpdateTransaction.Original> originals = old.originals();
            UpdateTransaction.Original first = originals.get(0);
            // Every chosen release becomes an offer, ASK or not, so the review lists the full set.
            // The first original is shown as the file replaced, and the rest travel along as
            // duplicates.
            offers.add(new UpdateReview.Offer(id, channels.name(), old.newest.mods().get(id), release.version(),
                    channels.changelog().toString(), first.filename(), first.hash(), release, originals.subList(1, originals.size())));
            if (mode == UpdateMode.ASK) {
                needsReview = true;
                if (!context.side.equals("CLIENT")) log.accept("ASK update skipped on dedicated server: " + id + " " + release.version());
            } else automatic.add(new Planned(old, release, originals, null));
        }
        // If any ASK update exists on a client, automatic updates are held back too and only
        // appear in the review. On a dedicated server ASK updates are skipped and automatic ones
        // still apply.
        if (needsReview && context.side.equals("CLIENT")) review = new UpdateReview(game, api, store, offers, context);
        else updates.addAll(automatic);
        for (String id : requested) {
            ReleaseApi.Channels channels = catalog.get(id);
            // installOnce uses only the stable channel. A null installed value in the plan marks
            // it as a fresh addition.
            ReleaseApi.Release release = channels == null ? null : channels.stable();
            if (release == null) { log.accept("No eligible release for installOnce modid: " + id); continue; }
            updates.add(new Planned(null, release, List.of(), null));
        }
        if (updates.isEmpty()) return new Result(0, review == null
                ? "No eligible updates for the configured policy"
                : "Awaiting startup update review; selected downloads apply on the next launch");
        // The updater itself always sorts last.
        updates.sort(Comparator.comparing(update -> update.release.modid().equals(UpdateEngine.SELF)));

        // Each plan gets a staged slot in the batch by its index i; discardStaged later receives
        // updates.size() so every index is covered.
        Path batch = transaction.newBatch(); List<UpdateTransaction.Entry> entries = new ArrayList<>();
        Map<Path, ModMetadata> replacements = new LinkedHashMap<>(); List<ModMetadata> additions = new ArrayList<>();
        List<ModMetadata> selfCandidates = new ArrayList<>(); Planned self = null; UpdateTransaction.Entry selfEntry = null; Path selfStaged = null;
        try {
            for (int i = 0; i < updates.size(); i++) {
                Planned update = updates.get(i); Path staged = UpdateTransaction.staged(batch, i);
                if (update.prepared == null) {
                    log.accept("Downloading " + update.release.modid() + " " + update.release.version());
                    api.download(update.release, staged);
                } else {
                    // Approved files are copied, leaving the review store's copy in place, and the
                    // copy's hash is checked again because the copy is what gets installed.
                    Files.copy(update.prepared, staged);
                    if (!FilesSupport.sha256(staged).equals(update.release.sha256())) throw new IOException("Approved copy checksum mismatch");
                }
                ModMetadata candidate = ModMetadata.read(staged); requireCandidate(candidate, update.release);
                UpdateTransaction.Entry entry = transactionEntry(update.originals, update.release);
                // The updater's own JAR is kept out of entries and replacements and goes to
                // SelfUpdate only after the dependency checks.
                if (update.release.modid().equals(SELF)) { self = update; selfEntry = entry; selfStaged = staged; selfCandidates.add(candidate); }
                else {
                    if (update.installed == null) additions.add(candidate); else replacements.put(update.installed.newest.file(), candidate);
                    entries.add(entry);
                }
            }
            // distinct keeps a JAR from being checked twice when it is the newest owner of several
            // modids.
            List<ModMetadata> installed = owners.values().stream().map(value -> value.newest).distinct().toList();
            // The self candidate is first checked alone against the current mods, then the whole
            // planned set is checked; either failure aborts before SelfUpdate.stage or commit
            // runs.
            if (!selfCandidates.isEmpty()) checkDependencies(installed, Map.of(), List.of(), selfCandidates, externalVersions, context);
            checkDependencies(installed, replacements, additions, selfCandidates, externalVersions, context);
            if (self != null) {
                SelfUpdate.stage(game, self.release.version(), selfEntry, selfStaged); Files.delete(selfStaged);
                log.accept("Self-update prepared: " + self.release.version() + "; applies after game exit, effective next launch");
            }
            // commit runs only after every download and dependency check has passed; any
            // self-update is already staged by this point.
            if (!entries.isEmpty()) transaction.commit(batch, entries);
            if (!approvedIds.isEmpty()) {
                // A leftover approval is harmless, because the next run finds its version and hash
                // installed and drops it, so a cleanup failure is only logged.
                try { store.remove(approvedIds); } catch (IOException error) { log.accept("Approved queue cleanup deferred: " + error.getMessage()); }
            }
            for (Planned update : updates) if (!update.release.modid().equals(SELF)) log.accept(update.installed == null
                    ? "Installed " + update.release.modid() + " " + update.release.version()
                    : "Updated " + update.release.modid() + " " + update.installed.newest.mods().get(update.release.modid())
                      + " -> " + update.release.version() + "; removed " + update.originals.size() + " old JAR(s)");
            return new Result(entries.size(), "Updated/installed " + entries.size() + " mod(s) for this launch"
                    + (self == null ? "" : "; self-update staged for the next launch"));
        } finally {
            // Runs on success and failure alike, after commit or after any exception above.
            transaction.discardStaged(batch, updates.size(), log); transaction.cleanupCompleted(log);
        }
    }
    /**
     * Builds the commit record: the first original is the file being replaced and the rest are
     * extra copies. With no originals, the old filename and hash are null, which is how a fresh
     * install is recorded.
     */
    static UpdateTransaction.Entry transactionEntry(List<UpdateTransaction.Original> originals, ReleaseApi.Release release) {
        UpdateTransaction.Original first = originals.isEmpty() ? null : originals.get(0);
        return new UpdateTransaction.Entry(first == null ? null : first.filename(), release.filename(),
                first == null ? null : first.hash(), release.sha256(),
                originals.isEmpty() ? List.of() : originals.subList(1, originals.size()));
    }

    /**
     * Every JAR owning the modid must declare exactly one mod and, except for the updater itself,
     * must not be an early service, since swapping the JAR swaps everything in it.
     */
    private static void requireReplaceable(String id, Installed installed) throws IOException {
        for (ModMetadata mod : installed.all)
            if (mod.mods().size() != 1 || (mod.earlyService() && !id.equals(SELF)))
                throw new IOException("Cannot replace multi-mod/early-service JAR: " + mod.file());
    }

    public static final String SELF = "thaumcraftupdater";
    /** Modids removed from the cached whitelist. */
    public static final Set<String> EXCLUDED = Set.of("thaumicjourney", "thaumicexpedition");
    /** Accepts lowercase modids of 2 to 64 letters, digits and underscores, starting with a letter. */
    public static boolean validModid(String id) { return id != null && id.matches("[a-z][a-z0-9_]{1,63}"); }
    /**
     * The download must declare exactly one mod whose id and version equal the release as strings.
     * A release foo 2.1 therefore rejects a JAR declaring foo 2.1.0, or one declaring foo together
     * with bar.
     */
    static void requireCandidate(ModMetadata candidate, ReleaseApi.Release release) throws IOException {
        if (!candidate.mods().equals(Map.of(release.modid(), release.version()))
                || (candidate.earlyService() && !release.modid().equals(SELF)))
            throw new IOException("Downloaded JAR identity/early-service mismatch: " + release.modid());
    }

    /**
     * Builds an external version map from every JAR in mods, managed or not, and checks the
     * candidate as the only addition. The review uses this before staging a self-update outside a
     * full run.
     */
    static void checkSelfCandidate(Path game, ReleaseApi.Release release, Path staged, Context context) throws IOException {
        ModMetadata candidate = ModMetadata.read(staged); requireCandidate(candidate, release);
        Map<String, String> versions = new HashMap<>();
        try (Stream<Path> files = Files.list(game.resolve("mods"))) {
            for (Path path : files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).toList()) {
                ModMetadata metadata = ModMetadata.scan(path, Set.of());
                metadata.mods().forEach((id, version) -> newestExternal(versions, id, version));
                metadata.embeddedMods().forEach((id, version) -> newestExternal(versions, id, version));
            }
        }
        checkDependencies(List.of(), Map.of(), List.of(candidate), List.of(), versions, context);
    }

    /**
     * Keeps the higher of two versions by Maven ordering, and the existing one on a tie; 1.2
     * against 1.10 keeps 1.10. Null versions are ignored.
     */
    private static void newestExternal(Map<String, String> versions, String id, String version) {
        if (version == null) return;
        versions.merge(id, version, (a, b) -> new DefaultArtifactVersion(a).compareTo(new DefaultArtifactVersion(b)) >= 0 ? a : b);
    }

    /**
     * Any non-string or invalid modid rejects the whole cached list rather than skipping that
     * entry. The file is read through a 65,536-byte bound, and excluded modids are removed after
     * parsing.
     */
    private static Set<String> cachedManaged(Path game) throws IOException {
        Path file = game.resolve(".thaumcraftupdater/managed-modids.json"); FilesSupport.regularFile(file);
        Set<String> result = new HashSet<>();
        try (InputStream in = Files.newInputStream(file)) {
            for (JsonElement id : JsonParser.parseString(new String(FilesSupport.readBounded(in, 65_536), StandardCharsets.UTF_8)).getAsJsonArray()) {
                if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString() || !validModid(id.getAsString()))
                    throw new IOException("Invalid cached whitelist");
                result.add(id.getAsString());
            }
        }
        result.removeAll(EXCLUDED); return result;
    }

    /**
     * Only dependencies touching a changed mod, as owner or as target, are checked, so conflicts
     * among untouched mods do not block an update.
     */
    private static void checkDependencies(List<ModMetadata> installed, Map<Path, ModMetadata> replacements,
                                          List<ModMetadata> additions, List<ModMetadata> selfCandidates,
                                          Map<String, String> external, Context context) throws IOException {
        Map<String, String> versions = new HashMap<>(external); Set<String> changed = new HashSet<>();
        replacements.values().forEach(mod -> changed.addAll(mod.mods().keySet()));
        additions.forEach(mod -> changed.addAll(mod.mods().keySet())); selfCandidates.forEach(mod -> changed.addAll(mod.mods().keySet()));
        List<ModMetadata> finalMods = new ArrayList<>(installed.stream().map(mod -> replacements.getOrDefault(mod.file(), mod)).toList());
        // Versions from the final installed set override external ones, and minecraft and forge
        // then come from the running context.
        finalMods.addAll(additions); for (ModMetadata mod : finalMods) versions.putAll(mod.mods());
        // Self candidates are appended to finalMods after the version map is built, so their
        // dependencies are checked but their own versions are not added to the map.
        versions.put("minecraft", context.minecraft); versions.put("forge", context.forge); finalMods.addAll(selfCandidates);
        for (ModMetadata mod : finalMods) for (ModMetadata.Dependency dependency : mod.dependencies()) {
            if (!changed.contains(dependency.owner()) && !changed.contains(dependency.modid())) continue;
            // Dependencies declared for the other side are skipped; BOTH applies on every side.
            if (!dependency.side().equals("BOTH") && !dependency.side().equals(context.side)) continue;
            String version = versions.get(dependency.modid());
            if (version == null) {
                if (dependency.mandatory()) throw new IOException("Missing required dependency " + dependency.modid() + " for " + dependency.owner());
                continue;
            }
            // A blank range accepts any version. Otherwise Maven range syntax applies, so
            // [1.2,2.0) accepts 1.9 but reports 2.0 as a conflict.
            if (dependency.range().isBlank()) continue;
            try {
                if (!VersionRange.createFromVersionSpec(dependency.range()).containsVersion(new DefaultArtifactVersion(version)))
                    throw new IOException("Dependency conflict: " + dependency.owner() + " needs " + dependency.modid()
                            + " " + dependency.range() + ", found " + version);
            } catch (InvalidVersionSpecificationException error) {
                throw new IOException("Invalid dependency version range", error);
            }
        }
    }
}
