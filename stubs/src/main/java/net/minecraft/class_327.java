// Stand-in for Minecraft's text renderer: 6 px per character, 9 px line height (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;
    public final int field_2124 = 9;

    /** Width of a string; a legacy formatting code (section sign and the char after it) has no width. */
    public int method_1727(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else n++;
        }
        return n * 6;
    }

    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    public String method_27523(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** Wraps on spaces; a word wider than the line is cut. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (method_1727(joined) <= maxWidth || line.isEmpty() && word.isEmpty()) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(ordered(line));
                line = word;
                while (method_1727(line) > maxWidth && line.length() > 1) {
                    String head = method_27523(line, maxWidth);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(ordered(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(ordered(line));
        }
        return lines;
    }

    static class_5481 ordered(String s) { return () -> s; }

    static String plain(class_5481 line) { return line.text(); }
}
