package com.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/** A config file as a server owner edits it: one line of config/FILE in the game folder, which the host reads again
 *  before its next command or ticks. */
public final class ConfigFile {
    private ConfigFile() {
    }

    /** Sets the value of KEY ("table.key", or a key outside any table) to the TOML text; returns the text it had. */
    public static String set(String file, String key, String value) {
        Path path = FMLPaths.CONFIGDIR.get().resolve(file);
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            String table = "";
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).strip();
                if (line.startsWith("[")) {
                    table = line.substring(1, line.length() - 1);
                } else if (!line.startsWith("#") && line.contains("=")) {
                    String k = line.substring(0, line.indexOf('=')).strip();
                    if ((table.isEmpty() ? k : table + "." + k).equals(key)) {
                        lines.set(i, k + " = " + value);
                        Files.write(path, lines, StandardCharsets.UTF_8);
                        return line.substring(line.indexOf('=') + 1).strip();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalArgumentException(key + " is not in " + path);
    }
}
