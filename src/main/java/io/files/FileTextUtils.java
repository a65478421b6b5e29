package io.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Thin delegates; mask and marker are passed through unchanged.
 */
public final class FileTextUtils extends FileUtilsBase {
    public static String readText(File $this$readText, Charset charset, int mask, Object marker) throws IOException {
        return FileReadWrite.readText($this$readText, charset, mask, marker);
    }

    public static void writeText(File $this$writeText, String text, Charset charset, int mask, Object marker) throws IOException {
        FileReadWrite.writeText($this$writeText, text, charset, mask, marker);
    }

    public static boolean deleteFile(File $this$deleteFile) {
        return FileUtilsBase.deleteFile($this$deleteFile);
    }
}
