// Stand-in for the game's text (class_2561): literal or translatable parts resolved through assets/*/lang/en_us.json.
package net.minecraft;

import com.google.gson.Gson;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Holds either a literal or a translation key with arguments, plus appended parts, and getString
 * joins them, translating keys on every call. Unlike the game, which reads the chosen language
 * from its loaded resources, this always uses en_us. It gathers those files once from every assets
 * folder on the class path and keeps them for the life of the process.
 */
public class class_2561 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> lang;
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static class_2561 method_43470(String literal) {
        return new class_2561(literal, null, new Object[0]);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args);
    }

    /** Copy that can take appended parts without changing this text. */
    public class_2561 method_27661() {
        class_2561 copy = new class_2561(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public class_2561 method_27693(String literal) {
        return method_10852(method_43470(literal));
    }

    public class_2561 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? literal : translate());
        for (class_2561 s : siblings) out.append(s.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    // Fills %s, %d and %N$s with the arguments (texts by their string); an unknown key reads as itself.
    private String translate() {
        String pattern = lang().getOrDefault(key, key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep = "%";
            if (!m.group(2).equals("%")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                rep = i < args.length ? String.valueOf(args[i]) : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        return m.appendTail(out).toString();
    }

    // Every assets/<namespace>/lang/en_us.json on the class path, folders and jars alike.
    private static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        Map<String, String> all = new HashMap<>();
        try {
            for (URL url : Collections.list(class_2561.class.getClassLoader().getResources("assets"))) {
                String s = url.toString();
                Path assets = s.startsWith("jar:")
                        ? FileSystems.newFileSystem(Path.of(URI.create(s.substring(4, s.indexOf("!/"))))).getPath("assets")
                        : Path.of(url.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : namespaces.toList()) {
                        Path file = ns.resolve("lang/en_us.json");
                        if (Files.exists(file)) all.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(file),
                                com.google.gson.reflect.TypeToken.getParameterized(Map.class, String.class, String.class).getType()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
        return lang = all;
    }
}
