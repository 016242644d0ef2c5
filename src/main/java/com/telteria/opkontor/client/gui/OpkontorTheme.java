package com.telteria.opkontor.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Shared visual language of the suite UI (dark surfaces + gold accents).
 * Colors are ARGB ints ready for {@link class_332}.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorTheme {
    public static final int COLOR_WINDOW_BACKGROUND = 0xFF161616;
    public static final int COLOR_PANEL_BACKGROUND = 0xFF161616;
    public static final int COLOR_CARD_BACKGROUND = 0xFF222222;
    public static final int COLOR_CARD_HOVER = 0xFF181818;
    public static final int COLOR_CARD_SELECTED = 0xFF2A2A35;
    public static final int COLOR_GOLD = 0xFFD4AF37;
    public static final int COLOR_GOLD_HOVER = 0xFFFFDF7A;
    public static final int COLOR_GOLD_SHADOW = 0xFF5A4516;
    public static final int COLOR_GOLD_GHOST = 0x11D4AF37;
    public static final int COLOR_SHADOW_DARK = 0xFF2D2D35;
    public static final int COLOR_SHADOW_LIGHT = 0xFF4A4A4C;
    public static final int COLOR_TEXT_MUTED = 0xFF8E8E93;

    private OpkontorTheme() {
    }

    /**
     * Top row and left column take lightColor; bottom row and right column take shadowColor. The
     * side columns skip the first and last row, so each corner pixel is drawn once: top-right is
     * light and bottom-left is shadow. Meant for a width and height of at least 2, because smaller
     * sizes make the side columns empty or inverted.
     */
    public static void draw3DBorder(class_332 context, int x, int y, int width, int height, int lightColor, int shadowColor) {
        context.method_25294(x, y, x + width, y + 1, lightColor);
        context.method_25294(x, y + 1, x + 1, y + height - 1, lightColor);
        context.method_25294(x, y + height - 1, x + width, y + height, shadowColor);
        context.method_25294(x + width - 1, y + 1, x + width, y + height - 1, shadowColor);
    }

    /**
     * Slightly "pressed in" border for inner panes and inputs. Same geometry as {@link #draw3DBorder};
     * dark top-left / light bottom-right reads as a recessed surface.
     */
    public static void drawInset3DBorder(class_332 context, int x, int y, int width, int height) {
        draw3DBorder(context, x, y, width, height, COLOR_SHADOW_DARK, COLOR_SHADOW_LIGHT);
    }

    /**
     * Slightly "raised" border for cards and controls that should read as clickable surfaces.
     * Light top-left / dark bottom-right yields a subtle bevel.
     */
    public static void drawRaised3DBorder(class_332 context, int x, int y, int width, int height) {
        draw3DBorder(context, x, y, width, height, COLOR_SHADOW_LIGHT, COLOR_SHADOW_DARK);
    }

    /**
     * Gold window outline (gold outer bevel plus a faint light/dark inner edge).
     */
    public static void drawGoldWindowBorder(class_332 context, int x, int y, int width, int height) {
        draw3DBorder(context, x, y, width, height, COLOR_GOLD, COLOR_GOLD_SHADOW);
        // The inner ring sits 1 px inside the gold one, so the two never overlap. Its translucent
        // white and black only tint whatever lies underneath.
        draw3DBorder(context, x + 1, y + 1, width - 2, height - 2, 0x33FFFFFF, 0x88000000);
    }

    /** Two-tone gold vertical divider: a 1 px gold line followed by a 2 px faint gold band. */
    public static void drawVerticalDivider(class_332 context, int x, int y, int height) {
        context.method_25294(x, y, x + 1, y + height, COLOR_GOLD);
        context.method_25294(x + 1, y, x + 3, y + height, COLOR_GOLD_GHOST);
    }

    /** Two-tone gold horizontal divider: a 1 px gold line followed by a 2 px faint gold band. */
    public static void drawHorizontalDivider(class_332 context, int x, int y, int width) {
        context.method_25294(x, y, x + width, y + 1, COLOR_GOLD);
        context.method_25294(x, y + 1, x + width, y + 3, COLOR_GOLD_GHOST);
    }

    /** Replaces the alpha channel of an {@code 0xRRGGBB} color (or a full ARGB color) and returns ARGB. */
    public static int withAlpha(int argb, int alpha) {
        // Alpha is masked to 8 bits so out-of-range values cannot spill into other bits. For
        // example, withAlpha(0xD4AF37, 0x80) gives 0x80D4AF37.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Darkens the RGB channels of an {@code 0xAARRGGBB} color by the given factor in {@code [0,1]}. */
    public static int darken(int argb, float factor) {
        // Alpha is kept as is. A factor above 1 can push a channel past 255 and spill into its
        // neighbour. Example: 0xFFD4AF37 at 0.5 gives 0xFF6A581C, since 175 * 0.5 = 87.5 rounds to
        // 88.
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Wraps free-form text into lines that fit {@code maxWidth} pixels, preserving explicit newline
     * paragraphs. A single word wider than {@code maxWidth} is kept whole on its own line instead of
     * being split mid-word.
     */
    public static List<String> wrap(class_327 font, String text, int maxWidth) {
        return wrap(font::method_1727, text, maxWidth);
    }

    /** Text-measurement seam so the wrap logic does not need a live font. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    interface TextWidth {
        int of(String text);
    }

    /**
     * Greedy wrap that measures the whole candidate line each time. Empty text yields one empty
     * line. Spaces at the start or end of a paragraph are dropped, while runs of spaces inside it
     * are kept.
     */
    static List<String> wrap(TextWidth width, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // The -1 limit keeps trailing empty paragraphs, so "a\n" gives the lines "a" and "".
        for (String paragraph : text.split("\n", -1)) {
            current.setLength(0);
            for (String word : paragraph.split(" ")) {
                int lengthBefore = current.length();
                if (lengthBefore > 0) {
                    current.append(' ');
                }
                current.append(word);
                // Only a line that already holds a word can overflow. The first word on a line is
                // always accepted, which keeps an over-wide word whole.
                if (lengthBefore > 0 && width.of(current.toString()) > maxWidth) {
                    // Drop the tentative space and word, emit the line, and start the next line
                    // with this word.
                    current.setLength(lengthBefore);
                    lines.add(current.toString());
                    current.setLength(0);
                    current.append(word);
                }
            }
            // The paragraph's last line is flushed even when empty, so blank lines in the text
            // survive.
            lines.add(current.toString());
        }
        return lines;
    }
}
