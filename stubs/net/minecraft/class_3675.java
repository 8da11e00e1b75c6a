// Stand-in for the game's input utilities (class_3675): keys by type and code or name, and the held-key test.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Saved names here join words with underscores, such as key.keyboard.left_shift, while the game's
 * own key names use dots, such as key.keyboard.left.shift, so names written by the game may not
 * parse back through byName or match name().
 */
public class class_3675 {
    // Named keyboard codes (GLFW values) for names, display and the play script's key lookup.
    private static final Map<String, Integer> NAMED = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        String table = "SPACE 32 APOSTROPHE 39 COMMA 44 MINUS 45 PERIOD 46 SLASH 47 SEMICOLON 59 EQUAL 61"
                + " LEFT_BRACKET 91 BACKSLASH 92 RIGHT_BRACKET 93 GRAVE 96 ESCAPE 256 ENTER 257 TAB 258"
                + " BACKSPACE 259 INSERT 260 DELETE 261 RIGHT 262 LEFT 263 DOWN 264 UP 265 PAGE_UP 266"
                + " PAGE_DOWN 267 HOME 268 END 269 LEFT_SHIFT 340 LEFT_CONTROL 341 LEFT_ALT 342"
                + " RIGHT_SHIFT 344 RIGHT_CONTROL 345 RIGHT_ALT 346";
        String[] t = table.split(" ");
        for (int i = 0; i < t.length; i += 2) name(t[i], Integer.parseInt(t[i + 1]));
        for (char c = 'A'; c <= 'Z'; c++) name(String.valueOf(c), c);
        for (char c = '0'; c <= '9'; c++) name(String.valueOf(c), c);
        for (int f = 1; f <= 25; f++) name("F" + f, 289 + f);
    }

    private static void name(String name, int code) {
        NAMED.put(name, code);
        NAMES.put(code, name);
    }

    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    /** Whether the key is held in the window (the stand-in window's own key state). */
    public static boolean method_15987(class_1041 window, int code) {
        return window.isKeyDown(code);
    }

    /** Stand-in lookup: "F8", "w", "left_shift", "mouse.0", or a saved name. */
    public static class_306 byName(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        for (class_307 type : class_307.values()) {
            String p = type.prefix.toUpperCase(Locale.ROOT) + ".";
            if (n.startsWith(p)) {
                String rest = n.substring(p.length());
                Integer code = rest.equals("UNKNOWN") ? Integer.valueOf(-1) : NAMED.get(rest);
                return type.method_1447(code != null ? code : Integer.parseInt(rest));
            }
        }
        if (n.startsWith("MOUSE.")) return class_307.field_1672.method_1447(Integer.parseInt(n.substring(6)));
        Integer code = NAMED.get(n);
        if (code == null) throw new IllegalArgumentException("unknown key: " + name);
        return class_307.field_1668.method_1447(code);
    }

    public enum class_307 {
        field_1668("key.keyboard"),
        field_1672("key.mouse");

        final String prefix;
        private final Map<Integer, class_306> keys = new HashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        /** The one key of this type with this code. */
        public class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(this, c));
        }
    }

    public static final class class_306 {
        private final class_307 type;
        private final int code;

        class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        /** Saved name, e.g. "key.keyboard.f8", "key.mouse.0", "key.keyboard.unknown". */
        public String name() {
            if (code == -1) return type.prefix + ".unknown";
            String n = type == class_307.field_1668 ? NAMES.get(code) : null;
            return type.prefix + "." + (n != null ? n.toLowerCase(Locale.ROOT) : String.valueOf(code));
        }

        /** Display text, e.g. "F8", "Left Shift", "Right Button", "Mouse 4". */
        public String displayName() {
            if (code == -1) return "Not Bound";
            if (type == class_307.field_1672) return code <= 2 ? new String[] {"Left", "Right", "Middle"}[code] + " Button" : "Mouse " + (code + 1);
            String n = NAMES.get(code);
            if (n == null) return "Key " + code;
            StringBuilder b = new StringBuilder();
            for (String w : n.split("_")) {
                if (b.length() > 0) b.append(' ');
                b.append(w.charAt(0)).append(w.substring(1).toLowerCase(Locale.ROOT));
            }
            return b.toString();
        }

        @Override
        public String toString() {
            return name();
        }
    }
}
