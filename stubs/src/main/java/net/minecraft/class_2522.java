// Stand-in for Minecraft's SNBT reader (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2522 {
    private final String s;
    private int i;

    private class_2522(String s) { this.s = s; }

    /** Parses one SNBT compound; throws IllegalArgumentException on malformed input. */
    public static class_2487 method_67315(String snbt) {
        class_2522 r = new class_2522(snbt);
        class_2520 value = r.value();
        r.skip();
        // Malformed text raises an unchecked IllegalArgumentException with the offset. Minecraft's
        // reader throws the checked CommandSyntaxException.
        if (r.i != snbt.length() || !(value instanceof class_2487 c)) throw r.fail("expected a single compound");
        return c;
    }

    private class_2520 value() {
        skip();
        if (i >= s.length()) throw fail("unexpected end");
        char c = s.charAt(i);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return new class_2520.Str(quoted());
        return scalar(bare());
    }

    private class_2487 compound() {
        class_2487 tag = new class_2487();
        i++;
        skip();
        if (peek() == '}') { i++; return tag; }
        while (true) {
            skip();
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : bare();
            expect(':');
            tag.put(key, value());
            if (next() == '}') return tag;
        }
    }

    private class_2520 list() {
        i++;
        char kind = 0;
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            kind = s.charAt(i);
            i += 2;
        }
        List<class_2520> items = new ArrayList<>();
        skip();
        if (peek() == ']') i++;
        else do items.add(value()); while (next() != ']');
        return kind == 0 ? new class_2520.Lst(items) : new class_2520.Arr(kind, items);
    }

    private char next() {
        skip();
        char c = peek();
        if (c != ',' && c != '}' && c != ']') throw fail("expected ',' or closing bracket");
        i++;
        return c;
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == q) return b.toString();
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            } else b.append(c);
        }
        throw fail("unterminated string");
    }

    private String bare() {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
        // Unquoted tokens here also take any Unicode letter or digit. Minecraft allows only ASCII
        // letters, digits and _ - . +.
        if (start == i) throw fail("expected a value");
        return s.substring(start, i);
    }

    private static class_2520 scalar(String t) {
        if (t.equals("true") || t.equals("false")) return new class_2520.Num((byte) (t.equals("true") ? 1 : 0));
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            if (t.matches("[-+]?\\d+[bBsSlL]")) {
                return new class_2520.Num(last == 'b' ? (Number) Byte.parseByte(body) : last == 's' ? (Number) Short.parseShort(body) : (Number) Long.parseLong(body));
            }
            if (t.matches("[-+]?\\d+")) return new class_2520.Num(Integer.parseInt(t));
            if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) return new class_2520.Num(Float.parseFloat(body));
            if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]?")) return new class_2520.Num(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        return new class_2520.Str(t);
    }

    private void expect(char c) {
        skip();
        if (peek() != c) throw fail("expected '" + c + "'");
        i++;
    }

    private char peek() {
        if (i >= s.length()) throw fail("unexpected end");
        return s.charAt(i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private IllegalArgumentException fail(String what) {
        return new IllegalArgumentException("SNBT: " + what + " at " + i);
    }
}
