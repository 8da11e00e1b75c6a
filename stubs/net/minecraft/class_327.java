// Stand-in for the game's text renderer (class_327): fixed 6 px advance per character, 9 px line height.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Fixed width here; the game measures each glyph.
        return text.codePointCount(0, text.length()) * 6;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }
}
