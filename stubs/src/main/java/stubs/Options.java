// Settings reader shared by the stand-in programs (backend and game); test host only.
package stubs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Options {
    private Options() {
    }

    /** System properties {@code -D<prefix>.<name>}, then {@code --name value}, {@code --name=value} or a bare flag ("true"). */
    public static Map<String, String> read(String prefix, List<String> names, String[] args) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : names) {
            if (System.getProperty(prefix + "." + name) != null) values.put(name, System.getProperty(prefix + "." + name));
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("--")) throw new IllegalArgumentException("unknown argument: " + arg);
            int eq = arg.indexOf('=');
            if (eq > 0) values.put(arg.substring(2, eq), arg.substring(eq + 1));
            else values.put(arg.substring(2), i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true");
        }
        return values;
    }
}
