// Stand-in for Minecraft's text colour (OPKONTOR test host; not the real game).
package net.minecraft;

/** name is set when the colour came from a named formatting code and is then what gets serialized. */
public record class_5251(int rgb, String name) {
    public int method_27716() { return rgb; }

    public static class_5251 method_27717(int rgb) { return new class_5251(rgb & 0xFFFFFF, null); }

    static class_5251 of(class_124 f) { return new class_5251(f.method_532(), f.name); }

    String serialize() { return name != null ? name : String.format("#%06X", rgb); }

    static class_5251 parse(String s) {
        if (s.startsWith("#")) return method_27717(Integer.parseInt(s.substring(1), 16));
        class_124 f = class_124.method_533(s);
        if (f == null || !f.method_543()) throw new IllegalArgumentException("Unknown colour: " + s);
        return of(f);
    }
}
