/* Stand-in for Minecraft 1.21.1's MutableComponent (stubs/): a component that takes appended parts and style. A
   translatable's own text comes from the assets/<namespace>/lang/en_us.json files on the class path (read once), with
   its args put in for %s, %1$s… and %% made %; a key that no file has shows bare. */
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    @Override public String getOwnText() {
        if (key == null) return literal;
        String text = lang().get(key);
        if (text == null) return key;
        StringBuilder b = new StringBuilder();
        Matcher m = ARG.matcher(text);
        int at = 0, next = 0;
        while (m.find()) {
            b.append(text, at, m.start());
            at = m.end();
            if (m.group(2).equals("%")) { b.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // A place with no arg for it leaves the whole text unfilled.
            if (args == null || i < 0 || i >= args.length) return text;
            b.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return b.append(text, at, text.length()).toString();
    }

    /**
     * Only %s and %% are recognised, so other specifiers such as %d stay as written; Minecraft
     * treats them as a format error and shows the whole text unfilled.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> lang;

    /** Every assets/<namespace>/lang/en_us.json on the class path (directories and jars), merged into one map. */
    private static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        lang = new HashMap<>();
        ClassLoader loader = MutableComponent.class.getClassLoader();
        try {
            TreeSet<String> spaces = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    try (var dirs = Files.list(Path.of(root.toURI()))) { dirs.forEach(d -> spaces.add(d.getFileName().toString())); }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName().split("/"))
                            .filter(n -> n.length == 4 && n[2].equals("lang") && n[3].equals("en_us.json")).forEach(n -> spaces.add(n[1]));
                }
            }
            for (String ns : spaces)
                for (URL file : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json")))
                    try (Reader r = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                    }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return lang;
    }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(literal, key, args);
        c.style = style;
        // Copies each sibling deeply, whereas Minecraft's copy puts the same sibling objects into
        // a new list.
        for (Component s : siblings) c.siblings.add(s.copy());
        return c;
    }

    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(Style s) { style = s; return this; }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }


    @Override public String toString() { return getString(); }
}
