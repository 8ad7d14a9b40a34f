/*
 * Keeps two JSON files under .thaumcraftupdater/review: the list of approvals, whose staged JARs
 * sit beside it, and a sorted set of ignored modid-version pairs. Every change reads the current
 * file, edits it in memory and writes it back with writeAtomic, so a crash leaves either the old
 * list or the new one. approve downloads first and records second, and remove deletes each dropped
 * approval's staged JAR along with its record.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/** The review's lasting choices, across launches: approved downloads waiting to apply, and ignored versions. */
public final class ReviewStore {
    /** original and oldHash name the JAR that the release replaces; duplicates are removed with it. */
    public record Approval(String modid, String original, String oldHash, ReleaseApi.Release release,
                           List<UpdateTransaction.Original> duplicates) {
        public List<UpdateTransaction.Original> originals() {
            // The original comes first, followed by the duplicates, in one unmodifiable list.
            List<UpdateTransaction.Original> all = new ArrayList<>(List.of(new UpdateTransaction.Original(original, oldHash)));
            all.addAll(duplicates); return List.copyOf(all);
        }
    }
    private static final Gson JSON = new Gson();
    private final Path folder, approvals, ignored;
    public ReviewStore(Path game) {
        folder = game.resolve(".thaumcraftupdater/review"); approvals = folder.resolve("approvals.json"); ignored = folder.resolve("ignored.json");
    }

    public List<Approval> approvals() throws IOException {
        if (!Files.exists(approvals)) return List.of();
        try {
            // Gson parses into an array, and List.of makes it immutable. An empty file, a JSON
            // null or a null element makes List.of throw NullPointerException, which is caught
            // below.
            List<Approval> result = List.of(JSON.fromJson(Files.readString(approvals), Approval[].class));
            for (Approval approval : result) {
                // Each approval must be filed under its release's own modid, and both filenames
                // must be single path segments, because they name files inside folders. A missing
                // release object throws NullPointerException here.
                if (!UpdateEngine.validModid(approval.modid()) || !approval.modid().equals(approval.release().modid()))
                    throw new IOException("Malformed approval: " + approval.modid());
                FilesSupport.localFilename(approval.original()); FilesSupport.localFilename(approval.release().filename());
            }
            return result;
        } catch (JsonParseException | NullPointerException error) {
            throw new IOException("Malformed approvals: " + error.getMessage(), error);
        }
    }
    /** Drops those modids' approvals and their staged downloads. */
    public void remove(Collection<String> modids) throws IOException {
        List<Approval> kept = new ArrayList<>();
        for (Approval approval : approvals()) {
            if (modids.contains(approval.modid())) Files.deleteIfExists(staged(approval)); else kept.add(approval);
        }
        FilesSupport.writeAtomic(approvals, JSON.toJson(kept).getBytes(StandardCharsets.UTF_8));
    }
    /** One per modid, so a later approval replaces the earlier download. */
    public Path staged(Approval approval) throws IOException {
        // For example, modid foo stages as foo.jar in the review folder. localFilename rejects a
        // modid that contains a path separator.
        return folder.resolve(FilesSupport.localFilename(approval.modid() + ".jar"));
    }
    /** Downloads at once, so the update applies on the next launch even with the release server down. */
    public void approve(Approval approval, ReleaseApi api) throws IOException {
        // The download comes before the record. If it fails or its hash mismatches, approvals.json
        // is left unchanged.
        Files.createDirectories(folder); api.download(approval.release(), staged(approval));
        List<Approval> all = new ArrayList<>(approvals());
        // Dropping the older entry keeps one approval per modid, matching the single staged file
        // that the download has just overwritten.
        all.removeIf(old -> old.modid().equals(approval.modid())); all.add(approval);
        FilesSupport.writeAtomic(approvals, JSON.toJson(all).getBytes(StandardCharsets.UTF_8));
    }
    /** That exact version is not offered again; a later one is. */
    public void ignore(String modid, String version) throws IOException {
        // Each entry is the modid and version joined by a space, for example "foo 1.2.0". The
        // TreeSet drops duplicates and keeps the file sorted.
        TreeSet<String> all = ignoredVersions(); all.add(modid + " " + version);
        FilesSupport.writeAtomic(ignored, JSON.toJson(all).getBytes(StandardCharsets.UTF_8));
    }
    public boolean ignored(String modid, String version) throws IOException { return ignoredVersions().contains(modid + " " + version); }
    private TreeSet<String> ignoredVersions() throws IOException {
        if (!Files.exists(ignored)) return new TreeSet<>();
        try { return new TreeSet<>(List.of(JSON.fromJson(Files.readString(ignored), String[].class))); }
        catch (JsonParseException | NullPointerException error) { throw new IOException("Malformed ignored versions", error); }
    }
}
