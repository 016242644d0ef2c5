// Stand-in for Minecraft's registry-aware codec ops: wraps other ops and carries the registries (OPKONTOR test host; not the real game).
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;

/**
 * Unlike the game's registry ops, this gives no lookup of the registries it holds; each call goes
 * straight to the wrapped ops.
 */
public final class class_6903<T> implements DynamicOps<T> {
    final DynamicOps<T> delegate;
    final class_5455 registries;

    class_6903(DynamicOps<T> delegate, class_5455 registries) { this.delegate = delegate; this.registries = registries; }

    public T createNumeric(Number value) { return delegate.createNumeric(value); }

    public T createString(String value) { return delegate.createString(value); }

    public T createList(List<T> values) { return delegate.createList(values); }

    public T createMap(Map<String, T> values) { return delegate.createMap(values); }

    public DataResult<Number> getNumberValue(T in) { return delegate.getNumberValue(in); }

    public DataResult<String> getStringValue(T in) { return delegate.getStringValue(in); }

    public DataResult<List<T>> getList(T in) { return delegate.getList(in); }

    public DataResult<Map<String, T>> getMap(T in) { return delegate.getMap(in); }

    public <U> U convertTo(DynamicOps<U> out, T in) { return delegate.convertTo(out instanceof class_6903<U> r ? r.delegate : out, in); }
}
