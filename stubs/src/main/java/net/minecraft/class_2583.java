// Stand-in for Minecraft's text style; null means "not set, inherit" (OPKONTOR test host; not the real game).
package net.minecraft;

/**
 * Colour and five flags are the only style properties in this stub; Minecraft's style also carries
 * click and hover events, insertion text and a font.
 */
public record class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    public class_5251 method_10973() { return color; }

    public boolean method_10984() { return bold == Boolean.TRUE; }

    public boolean method_10966() { return italic == Boolean.TRUE; }

    public boolean method_10965() { return underlined == Boolean.TRUE; }

    public boolean method_10986() { return strikethrough == Boolean.TRUE; }

    public boolean method_10987() { return obfuscated == Boolean.TRUE; }

    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated); }

    public class_2583 method_36139(int rgb) { return method_27703(class_5251.method_27717(rgb)); }

    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated); }

    public class_2583 method_10978(Boolean b) { return new class_2583(color, bold, b, underlined, strikethrough, obfuscated); }

    public class_2583 method_30938(Boolean b) { return new class_2583(color, bold, italic, b, strikethrough, obfuscated); }

    public class_2583 method_36140(Boolean b) { return new class_2583(color, bold, italic, underlined, b, obfuscated); }

    public class_2583 method_36141(Boolean b) { return new class_2583(color, bold, italic, underlined, strikethrough, b); }

    class_2583 with(class_124 f) {
        if (f.method_543()) return method_27703(class_5251.of(f));
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> method_36140(true);
            case field_1051 -> method_36141(true);
            default -> field_24360;
        };
    }

    /** Unset properties of this style are taken from the parent. */
    class_2583 withParent(class_2583 p) {
        return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated);
    }
}
