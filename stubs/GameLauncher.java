// Stand-in for the game's loader (Minecraft Forge, which no registry that we reach serves): it calls the updater's
// start as the loader does before it scans mods, prints the JARs in mods/ that the game would load, and exits, so
// that a staged self-update can apply. Run from source: java -cp "target/updater.jar:target/lib/*" stubs/GameLauncher.java
// GAME_DIR MINECRAFT_VERSION FORGE_VERSION CLIENT|SERVER

import dev.tc4.updater.UpdateEngine;
import dev.tc4.updater.Updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class GameLauncher {
    public static void main(String[] args) throws IOException {
        Path game = Path.of(args[0]);
        Updater.launch(game, new UpdateEngine.Context(args[1], args[2], args[3]));
        if (!Files.isDirectory(game.resolve("mods"))) return;
        try (Stream<Path> files = Files.list(game.resolve("mods"))) {
            // Forge loads these JARs into the game; this stub only prints their sorted names and
            // exits.
            files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(jar -> System.out.println("Loading mod JAR " + jar.getFileName()));
        }
    }
}
