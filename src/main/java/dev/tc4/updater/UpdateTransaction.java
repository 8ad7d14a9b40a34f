/*
 * Applies a list of JAR replacements to mods/ as one unit and undoes them after a failure or a
 * crash. A caller takes lock, makes a folder with newBatch, puts entry i's new JAR at
 * staged(batch, i) and calls commit. commit writes the journal before touching mods/. recover can
 * therefore find any batch that has a journal but neither the committed nor the rolled-back mark,
 * and roll it back. Originals are moved, not copied, into the batch's backup folder, and rollback
 * moves back whatever is still there. SelfUpdate.main runs recover, commit and cleanup under one
 * lock.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The updater lock and the all-or-nothing change of mods/. Each batch is a folder under .thaumcraftupdater/batches
 * holding its staged downloads, its journal, the backups of the replaced JARs, and a mark once it is committed or
 * rolled back.
 */
public final class UpdateTransaction {
    public record Original(String filename, String hash) {}
    /** original and oldHash are null for a fresh install; duplicates are removed along with the original. */
    public record Entry(String original, String filename, String oldHash, String hash, List<Original> duplicates) {
        /**
         * A fresh install has no original, so the list holds only the duplicates.
         */
        List<Original> originals() {
            List<Original> all = new ArrayList<>();
            if (original != null) all.add(new Original(original, oldHash));
            all.addAll(duplicates); return all;
        }
    }
    /** Stops the game's startup: mods/ may not be in a known state. */
    public static final class StartupBlocked extends RuntimeException {
        public StartupBlocked(String message, Throwable cause) { super(message, cause); }
    }
    /** Holds the updater lock until closed. */
    public record Guard(FileChannel channel) implements AutoCloseable {
        @Override public void close() throws IOException { channel.close(); }
    }
    private static final Gson JSON = new Gson();
    private static final String JOURNAL = "journal.json", COMMITTED = "committed", ROLLED_BACK = "rolled-back";
    private final Path state, mods, batches;
    public UpdateTransaction(Path game) {
        state = game.resolve(".thaumcraftupdater"); mods = game.resolve("mods"); batches = state.resolve("batches");
    }

    /** Waits while another process, a second game or the self-update helper, holds the lock. */
    public Guard lock() throws IOException {
        Files.createDirectories(state);
        // The lock file itself is never deleted; only the OS lock on it matters, and that lock is
        // released when the channel closes or the process ends.
        FileChannel channel = FileChannel.open(state.resolve("updater.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // FileChannel.lock blocks until no other process holds the lock. On failure the
            // channel is closed so no handle is left open.
            channel.lock(); return new Guard(channel);
        } catch (IOException | RuntimeException error) {
            channel.close(); throw error;
        }
    }
    public Path newBatch() throws IOException { return Files.createTempDirectory(Files.createDirectories(batches), "batch-"); }
    public static Path staged(Path batch, int index) { return batch.resolve("staged-" + index + ".jar"); }

    /** Entry i's new file is staged(batch, i). On failure mods/ is put back as it was before the IOException. */
    public void commit(Path batch, List<Entry> entries) throws IOException {
        // The journal is written first and atomically, so if the process dies anywhere below,
        // recover finds it without the committed mark and rolls the batch back.
        FilesSupport.writeAtomic(batch.resolve(JOURNAL), JSON.toJson(entries).getBytes(StandardCharsets.UTF_8));
        try {
            Path backups = Files.createDirectories(batch.resolve("backup"));
            for (int i = 0; i < entries.size(); i++) {
                for (Original original : entries.get(i).originals()) {
                    Path file = mods.resolve(FilesSupport.localFilename(original.filename())); FilesSupport.regularFile(file);
                    // A JAR whose hash differs from the recorded one is left in place, so a file
                    // the player swapped in the meantime is never backed up or replaced.
                    if (!FilesSupport.sha256(file).equals(original.hash())) throw new IOException("Installed JAR changed: " + original.filename());
                    Files.move(file, backups.resolve(original.filename()));
                }
                Path target = mods.resolve(FilesSupport.localFilename(entries.get(i).filename()));
                // A file or link already at the new name stops the commit instead of being
                // overwritten, and the rollback below restores the originals moved so far.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Target already exists: " + target);
                // Once the staged copy has been moved away, rollback can tell that this batch
                // installed the target.
                Files.move(staged(batch, i), target);
            }
            // The mark comes last, so a crash after the final move still counts as interrupted and
            // is rolled back.
            Files.createFile(batch.resolve(COMMITTED));
        } catch (IOException | RuntimeException error) {
            try {
                rollback(batch, entries);
            } catch (IOException | RuntimeException rollbackError) {
                error.addSuppressed(rollbackError);
                // If the rollback itself fails, mods/ is in an unknown state. The error is raised
                // as the unchecked StartupBlocked, so callers that handle IOException do not catch
                // it and carry on.
                throw new StartupBlocked("Cannot restore mods after a failed update", error);
            }
            // After a successful rollback, the caller gets the original error, wrapped in an
            // IOException when it was unchecked.
            throw error instanceof IOException io ? io : new IOException(error);
        }
    }

    /** Puts mods/ back as it was before each batch whose commit was interrupted. */
    public void recover() throws IOException {
        // The journal lists the same entries in the same order that commit received, so rollback
        // sees the same staged indices.
        for (Path batch : batches()) if (interrupted(batch))
            rollback(batch, List.of(JSON.fromJson(Files.readString(batch.resolve(JOURNAL)), Entry[].class)));
    }

    /** Deletes the batches that need no recovery; a batch that cannot be deleted is logged. */
    public void cleanupCompleted(Consumer<String> log) throws IOException {
        for (Path batch : batches()) {
            // Interrupted batches are kept so a later recover can still roll them back. Committed
            // and rolled-back batches, and batches with no journal, are deleted.
            if (interrupted(batch)) continue;
            try (Stream<Path> files = Files.walk(batch)) {
                // Reverse path order puts each file before its folder, so every folder is already
                // empty when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            } catch (IOException error) {
                log.accept("Cannot delete update batch " + batch + ": " + error);
            }
        }
    }

    public void discardStaged(Path batch, int count, Consumer<String> log) {
        for (int i = 0; i < count; i++) {
            try { Files.deleteIfExists(staged(batch, i)); } catch (IOException error) { log.accept("Cannot delete staged download: " + error); }
        }
    }

    /**
     * Safe to repeat: a new file is removed only when this batch moved it in (its staged copy is gone and its hash
     * matches), and only the backups still present are moved back.
     */
    private void rollback(Path batch, List<Entry> entries) throws IOException {
        // Entries are undone last first, the reverse of commit's order.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i); Path target = mods.resolve(FilesSupport.localFilename(entry.filename()));
            // Example: commit moved staged-0 in and then failed on entry 1. staged-0 is gone and
            // its target's hash matches, so that target is deleted. staged-1 is still present, so
            // whatever sits at entry 1's name is left alone.
            if (!Files.exists(staged(batch, i)) && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    && FilesSupport.sha256(target).equals(entry.hash())) Files.delete(target);
            for (Original original : entry.originals()) {
                Path backup = batch.resolve("backup").resolve(FilesSupport.localFilename(original.filename()));
                // A backup exists only if commit moved it there, so untouched originals are
                // skipped, and on a repeated run the ones already restored are no longer present.
                if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) Files.move(backup, mods.resolve(original.filename()));
            }
        }
        Files.createFile(batch.resolve(ROLLED_BACK));
    }
    private static boolean interrupted(Path batch) {
        return Files.exists(batch.resolve(JOURNAL)) && !Files.exists(batch.resolve(COMMITTED)) && !Files.exists(batch.resolve(ROLLED_BACK));
    }
    private List<Path> batches() throws IOException {
        if (!Files.isDirectory(batches)) return List.of();
        try (Stream<Path> list = Files.list(batches)) { return list.sorted().toList(); }
    }
}
