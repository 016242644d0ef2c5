// Stand-in for DataFixerUpper's DynamicOps: a tree format that codecs write to and read from (OPKONTOR test host; not the real library).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    /** Keeps the boxed type (Byte, Short, Integer, Long, Float, Double). */
    T createNumeric(Number value);

    T createString(String value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out == this) return (U) input;
        var map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> m = new LinkedHashMap<>();
            map.get().forEach((k, v) -> m.put(k, convertTo(out, v)));
            return out.createMap(m);
        }
        var list = getList(input).result();
        if (list.isPresent()) {
            List<U> l = new ArrayList<>();
            for (T v : list.get()) l.add(convertTo(out, v));
            return out.createList(l);
        }
        var s = getStringValue(input).result();
        if (s.isPresent()) return out.createString(s.get());
        return out.createNumeric(getNumberValue(input).getOrThrow());
    }
}
