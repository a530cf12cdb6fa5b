/*
 * Checks that every translation key written whole as a string literal under src/main/java has an
 * entry in some namespace's en_us.json. It first gathers the keys of all those lang files into one
 * set, then runs one pattern over each Java source and collects, sorted, the literals not in that
 * set.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

/** Every translation key the mods' code names whole as a literal (translatable("…"), KeyMapping names and
 *  categories, keys kept in fields, arrays and returns) has an entry in an assets/<namespace>/lang/en_us.json. */
class LangTest {
    /**
     * A quoted key with a known prefix and a dot, not under minecraft., ending in a letter, digit
     * or underscore. A literal followed by + is skipped, since it is only the start of a key.
     */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:key|item|block|entity|itemGroup|container|serve[a-z]+)\\.(?!minecraft\\.)[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");

    @Test
    void everyLiteralKeyHasAnEntry() throws IOException {
        Set<String> have = new HashSet<>();
        try (Stream<Path> files = Files.list(Path.of("src/main/resources/assets"))) {
            // Namespaces without en_us.json are skipped.
            for (Path f : files.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::exists).toList())
                have.addAll(JsonParser.parseString(Files.readString(f)).getAsJsonObject().keySet());
        }
        // Sorted and without duplicates, so a key used in several files is reported once.
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> src = Files.walk(Path.of("src/main/java"))) {
            for (Path f : src.filter(p -> p.toString().endsWith(".java")).toList())
                for (Matcher m = KEY.matcher(Files.readString(f)); m.find(); )
                    if (!have.contains(m.group(1))) missing.add(m.group(1));
        }
        // Comparing with an empty list prints every missing key on failure.
        assertEquals(List.of(), List.copyOf(missing));
    }
}
