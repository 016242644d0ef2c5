// Stand-in for Minecraft's mutable text component: literal or translation-key content, a style and siblings (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    final String text;
    /** Translation key; shown as-is, since the test host has no language files. */
    final String key;
    class_2583 style = class_2583.field_24360;
    final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text, String key) { this.text = text; this.key = key; }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    public class_5250 method_27692(class_124 formatting) { style = style.with(formatting); return this; }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) style = style.with(f);
        return this;
    }

    /** Sets the given style's properties where this text's own style leaves them unset. */
    public class_5250 method_27696(class_2583 fill) { style = style.withParent(fill); return this; }

    public class_5250 method_27694(UnaryOperator<class_2583> f) { style = f.apply(style); return this; }

    public String getString() {
        StringBuilder b = new StringBuilder();
        method_27658((s, t) -> { b.append(t); return Optional.empty(); }, class_2583.field_24360);
        return b.toString();
    }

    public <T> Optional<T> method_27658(Visitor<T> visitor, class_2583 parent) {
        class_2583 own = style.withParent(parent);
        String content = key != null ? key : text;
        if (!content.isEmpty()) {
            Optional<T> r = visitor.accept(own, content);
            if (r.isPresent()) return r;
        }
        for (class_2561 sibling : siblings) {
            Optional<T> r = sibling.method_27658(visitor, own);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_5250 t && Objects.equals(text, t.text) && Objects.equals(key, t.key)
                && style.equals(t.style) && siblings.equals(t.siblings);
    }

    @Override public int hashCode() { return Objects.hash(text, key, style, siblings); }

    /**
     * Returns the plain string, whereas Minecraft's mutable text prints its content, siblings and
     * style.
     */
    @Override public String toString() { return getString(); }

    /** {text:"…",color:"…",bold:1b,…,extra:[…]}; unset style properties are left out. */
    static class_2520 toNbt(class_2561 component) {
        // Always writes a compound, whereas Minecraft's text codec writes a plain literal with no
        // style and no siblings as a bare string.
        class_5250 t = (class_5250) component;
        class_2487 c = new class_2487();
        if (t.key != null) c.put("translate", new class_2520.Str(t.key));
        else c.put("text", new class_2520.Str(t.text));
        class_2583 s = t.style;
        if (s.color() != null) c.put("color", new class_2520.Str(s.color().serialize()));
        flag(c, "bold", s.bold());
        flag(c, "italic", s.italic());
        flag(c, "underlined", s.underlined());
        flag(c, "strikethrough", s.strikethrough());
        flag(c, "obfuscated", s.obfuscated());
        if (!t.siblings.isEmpty()) c.put("extra", new class_2520.Lst(t.siblings.stream().map(class_5250::toNbt).toList()));
        return c;
    }

    private static void flag(class_2487 c, String name, Boolean value) {
        if (value != null) c.put(name, new class_2520.Num((byte) (value ? 1 : 0)));
    }

    /** Reads a plain string, a list (first part plus siblings) or a compound as written by toNbt. */
    static class_5250 fromNbt(class_2520 nbt) {
        if (nbt instanceof class_2520.Str s) return new class_5250(s.value(), null);
        if (nbt instanceof class_2520.Lst l && !l.items().isEmpty()) {
            class_5250 first = fromNbt(l.items().getFirst());
            l.items().stream().skip(1).forEach(e -> first.siblings.add(fromNbt(e)));
            return first;
        }
        if (!(nbt instanceof class_2487 c)) throw new IllegalArgumentException("Not a text component: " + nbt);
        class_5250 t = c.get("translate") instanceof class_2520.Str k ? new class_5250("", k.value())
                : new class_5250(c.get("text") instanceof class_2520.Str s ? s.value() : "", null);
        class_5251 color = c.get("color") instanceof class_2520.Str s ? class_5251.parse(s.value()) : null;
        t.style = new class_2583(color, flag(c, "bold"), flag(c, "italic"), flag(c, "underlined"), flag(c, "strikethrough"), flag(c, "obfuscated"));
        if (c.get("extra") instanceof class_2520.Lst extra) extra.items().forEach(e -> t.siblings.add(fromNbt(e)));
        return t;
    }

    private static Boolean flag(class_2487 c, String name) {
        return c.get(name) instanceof class_2520.Num n ? n.value().intValue() != 0 : null;
    }
}
