/*
 * Replaces the updater's own JAR in two phases that span two processes. stage copies the new JAR
 * and a small JSON record into the self-update folder. launch, called at the end of startup,
 * starts a second JVM with this class as main whenever the record exists. main waits for the
 * game's pid to exit, takes the updater lock, and recovers any interrupted batch. It then commits
 * the staged JAR as a one-entry UpdateTransaction batch and removes the record either way.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The running game holds the updater's own JAR, so its update is staged under .thaumcraftupdater/self-update and
 * committed by a helper JVM once the game has exited.
 */
public final class SelfUpdate {
    private record Staged(String version, UpdateTransaction.Entry entry) {}
    private static final Gson JSON = new Gson();
    private SelfUpdate() {}

    /** Replaces any self-update staged before; the caller removes its own copy of the JAR afterwards. */
    public static void stage(Path game, String version, UpdateTransaction.Entry entry, Path staged) throws IOException {
        Path folder = Files.createDirectories(folder(game));
        // The record goes first and comes back last, so a JAR copied halfway is never taken as staged.
        Files.deleteIfExists(folder.resolve("self-update.json"));
        Files.copy(staged, folder.resolve("updater.jar"), StandardCopyOption.REPLACE_EXISTING);
        FilesSupport.writeAtomic(folder.resolve("self-update.json"), JSON.toJson(new Staged(version, entry)).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the helper when a self-update is staged; it waits for this process to exit. */
    public static void launch(Path game, Consumer<String> log) throws IOException {
        Path folder = folder(game);
        if (!Files.exists(folder.resolve("self-update.json"))) return;
        List<String> classPath = new ArrayList<>();
        try {
            // The helper's class path holds the code sources of this class and of Gson, which main
            // needs to read the record.
            for (Class<?> type : List.of(SelfUpdate.class, Gson.class))
                classPath.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        } catch (URISyntaxException error) {
            throw new IOException(error);
        }
        // The helper runs on the java binary of the current JVM and receives this process's pid to
        // wait on. Its output and errors are appended to helper.log in the self-update folder.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", String.join(File.pathSeparator, classPath),
                SelfUpdate.class.getName(), game.toAbsolutePath().toString(), String.valueOf(ProcessHandle.current().pid()))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("helper.log").toFile())).start();
        log.accept("Self-update helper started; the updater is replaced after the game exits");
    }

    /** The helper: args are the game directory and the pid of the game to wait for. */
    public static void main(String[] args) throws IOException {
        Path game = Path.of(args[0]), folder = folder(game), record = folder.resolve("self-update.json");
        // If the game has already exited, no handle is found and the helper goes on at once.
        ProcessHandle.of(Long.parseLong(args[1])).ifPresent(process -> process.onExit().join());
        UpdateTransaction transaction = new UpdateTransaction(game);
        try (UpdateTransaction.Guard guard = transaction.lock()) {
            // Interrupted batches are rolled back before the new one is made, so mods/ starts from
            // a known state.
            transaction.recover();
            // Another helper may have applied it already.
            if (!Files.exists(record)) return;
            Staged staged = JSON.fromJson(Files.readString(record), Staged.class);
            Path batch = transaction.newBatch();
            try {
                // The JAR goes to index 0, where commit expects the first entry's new file.
                Files.copy(folder.resolve("updater.jar"), UpdateTransaction.staged(batch, 0));
                transaction.commit(batch, List.of(staged.entry()));
                System.out.println("Updated " + UpdateEngine.SELF + " to " + staged.version());
            } finally {
                // Removed on failure too: the next launch offers the release again.
                Files.delete(record); Files.deleteIfExists(folder.resolve("updater.jar"));
                // A batch of one can hold only staged-0, and a successful commit has already moved
                // it into mods/. cleanupCompleted then deletes this batch and any other finished
                // ones.
                transaction.discardStaged(batch, 1, System.out::println); transaction.cleanupCompleted(System.out::println);
            }
        }
    }
    private static Path folder(Path game) { return game.resolve(".thaumcraftupdater/self-update"); }
}
