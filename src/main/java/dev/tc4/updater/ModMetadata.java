/*
 * Reads a mod JAR's mods.toml into its declared modids and versions, the modids of JARs nested
 * under META-INF/jarjar, its dependencies, and whether it registers a modlauncher transformation
 * service. read is strict and turns any parse or format fault into an IOException. scan wraps read
 * for JARs already installed and rethrows only when the JAR's TOML still names a managed modid.
 * The outer JAR and each nested one go through the same toml and mods helpers.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/** What a mod JAR declares in its META-INF/mods.toml. Versions may be null where the manifest gives none. */
public record ModMetadata(Path file, Map<String, String> mods, Map<String, String> embeddedMods, boolean earlyService,
                          List<Dependency> dependencies) {
    public record Dependency(String owner, String modid, boolean mandatory, String range, String side) {}
    private static final String TOML = "META-INF/mods.toml";

    /** Strict: any fault throws, so a bad download stops the update. */
    public static ModMetadata read(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Config toml = toml(file, jar);
            Map<String, String> embedded = new LinkedHashMap<>();
            // Only JARs lying directly in META-INF/jarjar match. A nested JAR with no mods.toml or
            // with an invalid modid fails the whole read. When two nested JARs declare the same
            // modid, putAll keeps the later one's version.
            for (JarEntry nested : file.stream().filter(entry -> entry.getName().matches("META-INF/jarjar/[^/]+\\.jar")).toList()) {
                try (JarInputStream in = new JarInputStream(file.getInputStream(nested))) {
                    JarEntry entry = in.getNextJarEntry();
                    while (entry != null && !entry.getName().equals(TOML)) entry = in.getNextJarEntry();
                    if (entry == null) throw new IOException("No " + TOML + " in " + nested.getName());
                    embedded.putAll(mods(toml(in), in.getManifest()));
                }
            }
            List<Dependency> dependencies = new ArrayList<>();
            // A JAR without a dependencies table yields an empty list. Each key is the owner whose
            // list sits under it. A missing mandatory, versionRange or side falls back to false,
            // an empty string and BOTH.
            Config declared = toml.getOrElse("dependencies", Config.inMemory());
            for (var owner : declared.valueMap().entrySet())
                for (Config dependency : (List<Config>) owner.getValue())
                    dependencies.add(new Dependency(owner.getKey(), dependency.get("modId"), dependency.getOrElse("mandatory", false),
                            dependency.getOrElse("versionRange", ""), dependency.getOrElse("side", "BOTH")));
            return new ModMetadata(jar, mods(toml, file.getManifest()), embedded,
                    file.getEntry("META-INF/services/cpw.mods.modlauncher.api.ITransformationService") != null, List.copyOf(dependencies));
        } catch (RuntimeException error) {
            throw new IOException("Unreadable mod metadata in " + jar + ": " + error.getMessage(), error);
        }
    }

    /**
     * For JARs already in mods/, most of them not managed: one that declares no managed modid never stops the
     * update and counts as holding no mods when it cannot be read.
     */
    public static ModMetadata scan(Path jar, Set<String> managed) throws IOException {
        try {
            return read(jar);
        } catch (IOException error) {
            boolean declaresManaged;
            try (JarFile file = new JarFile(jar.toFile())) {
                // A second, lenient look that reads only the modId fields, so a JAR whose versions
                // or nested JARs are broken still counts as managed. String.valueOf lets a missing
                // modId be compared without throwing.
                declaresManaged = toml(file, jar).<List<Config>>get("mods").stream()
                        .anyMatch(mod -> managed.contains(String.valueOf((Object) mod.get("modId"))));
            } catch (IOException | RuntimeException unreadable) {
                declaresManaged = false;
            }
            // The strict error from read is rethrown, not the lenient one, so the message says
            // what read found wrong.
            if (declaresManaged) throw error;
            // The JAR's path is kept, but it contributes no modids, nested mods, dependencies or
            // service.
            return new ModMetadata(jar, Map.of(), Map.of(), false, List.of());
        }
    }

    private static Config toml(JarFile file, Path jar) throws IOException {
        ZipEntry entry = file.getEntry(TOML);
        if (entry == null) throw new IOException("No " + TOML + " in " + jar);
        return toml(file.getInputStream(entry));
    }
    private static Config toml(InputStream in) { return new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)); }
    /** ${file.jarVersion} takes the JAR manifest's Implementation-Version. */
    private static Map<String, String> mods(Config toml, Manifest manifest) throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        for (Config mod : toml.<List<Config>>get("mods")) {
            String id = mod.get("modId"), version = mod.get("version");
            if (!UpdateEngine.validModid(id)) throw new IOException("Invalid modid: " + id);
            // The placeholder is replaced from the given manifest's main attributes. With no
            // manifest, or no Implementation-Version in it, the version becomes null.
            if ("${file.jarVersion}".equals(version))
                version = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            mods.put(id, version);
        }
        return mods;
    }
}
