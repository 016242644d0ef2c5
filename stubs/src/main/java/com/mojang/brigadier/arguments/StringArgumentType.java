// Stand-in for Brigadier's string arguments (OPKONTOR test host; a small working replacement).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Object[] parse(String remaining) {
        if (remaining.isEmpty()) {
            return null;
        }
        // word() takes any characters up to a space; Brigadier's word() stops at characters
        // invalid in unquoted strings.
        int space = remaining.indexOf(' ');
        if (greedy || space < 0) {
            return new Object[] {remaining, ""};
        }
        return new Object[] {remaining.substring(0, space), remaining.substring(space + 1)};
    }
}
