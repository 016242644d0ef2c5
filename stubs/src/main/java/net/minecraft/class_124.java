// Stand-in for Minecraft's formatting codes (the § colour and style codes) (OPKONTOR test host; not the real game).
package net.minecraft;

public enum class_124 {
    BLACK("black", '0', 0x000000), DARK_BLUE("dark_blue", '1', 0x0000AA), DARK_GREEN("dark_green", '2', 0x00AA00),
    DARK_AQUA("dark_aqua", '3', 0x00AAAA), DARK_RED("dark_red", '4', 0xAA0000), DARK_PURPLE("dark_purple", '5', 0xAA00AA),
    field_1065("gold", '6', 0xFFAA00), field_1080("gray", '7', 0xAAAAAA), field_1063("dark_gray", '8', 0x555555),
    BLUE("blue", '9', 0x5555FF), field_1060("green", 'a', 0x55FF55), AQUA("aqua", 'b', 0x55FFFF),
    field_1061("red", 'c', 0xFF5555), LIGHT_PURPLE("light_purple", 'd', 0xFF55FF), field_1054("yellow", 'e', 0xFFFF55),
    field_1068("white", 'f', 0xFFFFFF),
    field_1051("obfuscated", 'k', null), field_1067("bold", 'l', null), field_1055("strikethrough", 'm', null),
    field_1073("underline", 'n', null), field_1056("italic", 'o', null), field_1070("reset", 'r', null);

    final String name;
    private final char code;
    private final Integer color;

    class_124(String name, char code, Integer color) { this.name = name; this.code = code; this.color = color; }

    public char method_36145() { return code; }

    public Integer method_532() { return color; }

    public boolean method_543() { return color != null; }

    /**
     * This lookup needs the exact lower-case name such as "dark_gray". Minecraft's lookup
     * lower-cases the name and drops non-letters first, so "DARK_GRAY" also matches there.
     */
    public static class_124 method_533(String name) {
        for (class_124 f : values()) if (f.name.equals(name)) return f;
        return null;
    }

    public static class_124 method_544(char code) {
        for (class_124 f : values()) if (f.code == Character.toLowerCase(code)) return f;
        return null;
    }

    @Override public String toString() { return "§" + code; }
}
