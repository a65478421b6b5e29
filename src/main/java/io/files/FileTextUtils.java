/*
 * Static helpers that pass reading, writing and recursive deletion of files to Kotlin's FilesKt.
 * They accept the default-argument mask and marker of Kotlin's calling form, so a caller can leave
 * the charset out.
 */
package io.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Thin delegates to kotlin.io.FilesKt; a set mask bit stands for a left-out charset (UTF-8).
 */
public final class FileTextUtils {
    public static String readText(File $this$readText, Charset charset, int mask, Object marker) throws IOException {
        // Bit 0 of mask picks UTF-8 over the given charset; marker is ignored.
        return FilesKt.readText($this$readText, (mask & 1) != 0 ? Charsets.UTF_8 : charset);
    }

    public static void writeText(File $this$writeText, String text, Charset charset, int mask, Object marker) throws IOException {
        // Here bit 1 decides, so a mask of 2 writes UTF-8 whatever charset is passed.
        FilesKt.writeText($this$writeText, text, (mask & 2) != 0 ? Charsets.UTF_8 : charset);
    }

    public static boolean deleteFile(File $this$deleteFile) {
        // Directories are removed with their contents; the result is true only when everything was
        // deleted.
        return FilesKt.deleteRecursively($this$deleteFile);
    }
}
