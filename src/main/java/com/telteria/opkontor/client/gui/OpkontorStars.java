/*
 * Draws five-star rating rows and single stars from a 9×9 pixel mask, and formats rating text. A
 * partial rating is shown by drawing all five stars gray, then drawing them again in color while
 * clipped to a width proportional to the half-star count. drawShape turns each mask row into
 * horizontal runs, so each run needs one rectangle fill. The static text helpers build a
 * comma-decimal label, a compact summary and the meaning of each star count.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.RatingSummary;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The OPKONTOR star glyph, drawn from fills.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorStars {
    /** One star; '#' is a filled pixel. */
    private static final String[] SHAPE = {
            "....#....",
            "....#....",
            "...###...",
            "#########",
            ".#######.",
            "..#####..",
            "..#####..",
            ".##...##.",
            "##.....##"
    };

    /**
     * Must match both the row count and the row length of SHAPE, which are 9.
     */
    private static final int GRID = 9;
    private static final int STARS = 5;
    private static final int GAP = 2;

    private OpkontorStars() {
    }

    /** Width of a full five-star row. */
    public static int width(class_327 textRenderer) {
        // 5 × (9 + 2) - 2 = 53 pixels, with no trailing gap after the last star.
        return STARS * (GRID + GAP) - GAP;
    }

    /**
     * Draws five stars, filled according to {@code halfStars} (0-10). The row is
     * drawn gray first, then again in {@code color}, clipped to the earned part.
     */
    public static void draw(class_332 context, class_327 textRenderer,
                            int x, int y, int halfStars, int color) {
        int cell = GRID + GAP;
        // Clamped to the range 0 to 10.
        int filled = Math.clamp(halfStars, 0, STARS * 2);

        for (int star = 0; star < STARS; star++) {
            drawShape(context, x + star * cell, y, 1, OpkontorTheme.COLOR_TEXT_MUTED);
        }
        if (filled <= 0) {
            return;
        }

        // Half a cell per half-star, e.g. 7 gives 7 × 11 / 2 = 38 pixels: three full cells (33)
        // plus 5 pixels of the fourth star.
        int filledWidth = filled * cell / 2;
        // The clip box extends 1 pixel above and below the star row. The clip is cleared after the
        // colored pass.
        context.method_44379(x, y - 1, x + filledWidth, y + GRID + 1);
        for (int star = 0; star < STARS; star++) {
            drawShape(context, x + star * cell, y, 1, color);
        }
        context.method_44380();
    }

    /** A single centered star. */
    public static void drawCentered(class_332 context, int centerX, int centerY,
                                    int boxSize, int color) {
        // Example: boxSize 24 gives (24 - 6) / 9 = 2-pixel cells and an 18-pixel star. Small boxes
        // fall back to 1-pixel cells.
        int pixel = Math.max(1, (boxSize - 6) / GRID);
        int total = GRID * pixel;
        drawShape(context, centerX - total / 2, centerY - total / 2, pixel, color);
    }

    private static void drawShape(class_332 context, int left, int top, int pixel, int color) {
        for (int row = 0; row < SHAPE.length; row++) {
            String line = SHAPE[row];
            int runStart = -1;
            // Running col up to line.length() inclusive treats the end of the row as empty, so a
            // run that reaches the row's end is still filled.
            for (int col = 0; col <= line.length(); col++) {
                boolean filled = col < line.length() && line.charAt(col) == '#';
                if (filled && runStart < 0) {
                    runStart = col;
                } else if (!filled && runStart >= 0) {
                    // Run-length fills keep the fill count small per star.
                    context.method_25294(left + runStart * pixel, top + row * pixel,
                            left + col * pixel, top + (row + 1) * pixel, color);
                    runStart = -1;
                }
            }
        }
    }

    /** Short rating text like "4,5/5 (tier)", or "neu" when unrated. */
    public static String compact(RatingSummary summary) {
        // A null summary, or zero or negative halfStars, yields "neu".
        if (summary == null || summary.halfStars <= 0) {
            return "neu";
        }
        return label(summary.halfStars) + "/5 (" + summary.countTier + ")";
    }

    public static String label(int halfStars) {
        // 9 gives "4,5" and 8 gives "4", using a comma as the decimal mark.
        int whole = halfStars / 2;
        return halfStars % 2 == 0 ? Integer.toString(whole) : whole + ",5";
    }

    /** What each star count means. */
    public static String meaning(int stars) {
        // Any value outside 1 to 5 gives the prompt to choose stars.
        return switch (stars) {
            case 1 -> "1 – ging gar nicht";
            case 2 -> "2 – mit Mühe";
            case 3 -> "3 – in Ordnung";
            case 4 -> "4 – gut gelaufen";
            case 5 -> "5 – reibungslos";
            default -> "Bitte Sterne wählen";
        };
    }
}
