// Stand-in for the FFS host API: reads a text file.
package cmg.tools.ffs.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileLoader {
    private FileLoader() {
    }

    // The file's text (UTF-8).
    public static String loadFile(String path) throws IOException {
        return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
    }
}
