/*
 * Static helpers that the other parts call before touching mods/ or the updater's state. They
 * check that a path is a plain file and that a name is a single path segment, hash a file with
 * SHA-256, replace a file's content atomically, and read a stream up to a size cap. They share no
 * state and can be called in any order.
 */
package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** File checks and writes shared by the updater's parts. */
final class FilesSupport {
    private FilesSupport() {}
    /** Links are not followed, so a link in mods/ is never hashed, moved or replaced as a mod. */
    static void regularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file: " + path);
    }
    /** Guards names from the release server and stored approvals before they are resolved in a folder. */
    static String localFilename(String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."))
            throw new IOException("Invalid local filename: " + name);
        return name;
    }
    static String sha256(Path file) throws IOException {
        // Reads the whole file through the digest stream and discards the bytes, so the digest
        // covers every byte. The result is 64 lowercase hex characters, the same form that
        // ReleaseApi requires of catalog hashes.
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }
    /** Written beside the target and moved into place, so a reader never sees a partial file. */
    static void writeAtomic(Path target, byte[] data) throws IOException {
        Path folder = Files.createDirectories(target.toAbsolutePath().getParent());
        Path temporary = Files.createTempFile(folder, target.getFileName() + ".", ".tmp");
        try {
            Files.write(temporary, data);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary name is gone and this does nothing; after a
            // failed write or move it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }
    static byte[] readBounded(InputStream in, int limit) throws IOException {
        // Asking for one byte more than the limit tells an exact-limit body from a longer one.
        // With a limit of 65,536, a 65,536-byte body passes and a 65,537-byte body throws.
        byte[] data = in.readNBytes(limit + 1);
        if (data.length > limit) throw new IOException("Response larger than " + limit + " bytes");
        return data;
    }
}
