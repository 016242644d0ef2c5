// Stand-in for Brigadier's argument type (OPKONTOR test host; a small working replacement).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Reads this argument from the start of the remaining input; returns {value, rest} or null. */
    Object[] parse(String remaining);
}
