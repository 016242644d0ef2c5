// Stand-in for Minecraft's NBT ops for codecs (OPKONTOR test host; not the real game).
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;

public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    public class_2520 createNumeric(Number value) { return new class_2520.Num(value); }

    public class_2520 createString(String value) { return new class_2520.Str(value); }

    /**
     * Every list comes out as a plain list. Minecraft's NBT ops write byte, int and long streams
     * as typed arrays, and this class does not override those methods.
     */
    public class_2520 createList(List<class_2520> values) { return new class_2520.Lst(List.copyOf(values)); }

    public class_2520 createMap(Map<String, class_2520> values) {
        class_2487 c = new class_2487();
        c.entries.putAll(values);
        return c;
    }

    /** Registry ops over NBT get the tree as is, so typed arrays survive. */
    @Override public <U> U convertTo(DynamicOps<U> out, class_2520 in) {
        return out instanceof class_6903<U> r ? convertTo(r.delegate, in) : DynamicOps.super.convertTo(out, in);
    }

    public DataResult<Number> getNumberValue(class_2520 in) {
        return in instanceof class_2520.Num n ? DataResult.success(n.value()) : DataResult.error("Not a number: " + in);
    }

    public DataResult<String> getStringValue(class_2520 in) {
        return in instanceof class_2520.Str s ? DataResult.success(s.value()) : DataResult.error("Not a string: " + in);
    }

    public DataResult<List<class_2520>> getList(class_2520 in) {
        if (in instanceof class_2520.Lst l) return DataResult.success(l.items());
        return in instanceof class_2520.Arr a ? DataResult.success(a.items()) : DataResult.error("Not a list: " + in);
    }

    public DataResult<Map<String, class_2520>> getMap(class_2520 in) {
        return in instanceof class_2487 c ? DataResult.success(c.entries) : DataResult.error("Not a compound: " + in);
    }
}
