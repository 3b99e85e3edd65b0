// Stand-in for the FFS host API: reads a text file.
package cmg.tools.ffs.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileLoader {
    private FileLoader() {
    }

    // The file's text (UTF-8); when no such file exists, a class-path resource of that name.
    public static String loadFile(String path) throws IOException {
        Path file = Path.of(path);
        if (Files.isRegularFile(file))
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        try (InputStream in = FileLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null)
                throw new FileNotFoundException(path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
