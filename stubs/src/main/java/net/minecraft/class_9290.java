// Stand-in for Minecraft's lore component (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
    public class_9290 { comp_2400 = List.copyOf(comp_2400); }

    /** The lines as shown; the test host applies no default lore style, so the same lines. */
    public List<class_2561> comp_2401() { return comp_2400; }

    static class_2520 toNbt(class_9290 lore) { return new class_2520.Lst(lore.comp_2400.stream().map(class_5250::toNbt).toList()); }

    static class_9290 fromNbt(class_2520 nbt) {
        if (!(nbt instanceof class_2520.Lst l)) throw new IllegalArgumentException("Lore is not a list: " + nbt);
        return new class_9290(l.items().stream().<class_2561>map(class_5250::fromNbt).toList());
    }
}
