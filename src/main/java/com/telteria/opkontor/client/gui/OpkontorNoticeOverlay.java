/*
 * Keeps a shared, newest-first static list of at most four toast notices and draws them stacked in
 * the top-right corner of the HUD. `show` adds entries, and `initialize` registers `renderHud` to
 * run after the subtitles element. Each frame, `drawHudNotices` prunes expired notices and passes
 * the rest to `draw`, which handles slide-in, hover hold and fade-out. A notice's lifetime is
 * derived from its word count. Hovering pauses that lifetime through `Notice.tick`.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class OpkontorNoticeOverlay {
    /**
     * `show` drops the oldest entries once the list grows past this count.
     */
    public static final int MAX_VISIBLE_NOTICES = 4;
    private static final long NOTICE_BASE_MS = 3000L;   // base display time before per-word reading time
    private static final long NOTICE_MS_PER_WORD = 375L;// reading time added per word (~160 wpm)
    private static final long NOTICE_MIN_MS = 6000L;    // a short notice shows at least this long
    private static final long NOTICE_MAX_MS = 18000L;   // a very long notice caps here
    /**
     * With this duration `age` never exceeds `durationMs`, and `fadeStart` stays huge, so the
     * notice never expires and keeps full alpha.
     */
    public static final long PINNED_DURATION_MS = Long.MAX_VALUE;
    private static final long FADE_MS = 900L;
    /**
     * A gap between two consecutive draws counts as hover hold time only when it is shorter than
     * this. Frames skipped for longer (e.g. while a `NoticeHost` screen is open) therefore still
     * let the notice age.
     */
    private static final long HOVER_FRAME_GAP_MS = 500L;
    private static final class_2960 HUD_ELEMENT_ID = class_2960.method_60655("opkontor", "notices");
    /**
     * Index 0 is the newest notice. Only `drawHudNotices` removes expired entries, so the list can
     * hold stale notices while nothing is drawn.
     */
    private static final List<Notice> hudNotices = new ArrayList<>();

    private OpkontorNoticeOverlay() {
    }

    /**
     * Marker for client screens that render their own notices. {@link #renderHud} skips the HUD
     * overlay entirely while any such screen is open.
     */
    @Environment(EnvType.CLIENT)
    public interface NoticeHost {
    }

    @Environment(EnvType.CLIENT)
    public static final class Notice {
        public final OpkontorSyncManager.NoticeType type;
        public final class_2561 message;
        public final long createdAt;
        public final long durationMs;
        /**
         * Time subtracted from the wall-clock age. It grows only while the notice is hovered,
         * which keeps the notice on screen longer.
         */
        private long holdMs;
        /**
         * Zero means the notice has not been ticked yet, so the first hovered frame adds no hold
         * time.
         */
        private long lastDrawnAt;

        public Notice(OpkontorSyncManager.NoticeType type, class_2561 message, long createdAt) {
            this(type, message, createdAt, durationFor(message));
        }

        public Notice(OpkontorSyncManager.NoticeType type, class_2561 message,
                      long createdAt, long durationMs) {
            this.type = type;
            this.message = message;
            this.createdAt = createdAt;
            this.durationMs = durationMs;
        }

        public long age(long now) {
            return now - createdAt - holdMs;
        }

        public boolean expired(long now) {
            return age(now) > durationMs;
        }

        /**
         * While hovered, each short frame gap goes into `holdMs`, which freezes the age. If the
         * age is already past the fade start, the overshoot is added too, snapping it back to full
         * opacity. Example: duration 6000, fade start 5100, hovered at age 5500 → overdue 400 →
         * age 5100 → alpha 0xFF. `lastDrawnAt` is updated on every frame so the next gap is
         * measured from this one.
         */
        void tick(long now, boolean hovered) {
            if (hovered) {
                long sinceLastFrame = now - lastDrawnAt;
                if (lastDrawnAt > 0 && sinceLastFrame > 0 && sinceLastFrame < HOVER_FRAME_GAP_MS) {
                    holdMs += sinceLastFrame;
                }

                long overdue = age(now) - fadeStart(durationMs);
                if (overdue > 0) {
                    holdMs += overdue;
                }
            }

            lastDrawnAt = now;
        }
    }

    /**
     * Display time for a notice, scaled by its length so the user has time to actually read it.
     * Anything at or under the base is clamped UP to {@link #NOTICE_MIN_MS}.
     */
    public static long durationFor(class_2561 message) {
        String text = message == null ? "" : message.getString().trim();
        // A null or blank message counts as zero words.
        int words = text.isEmpty() ? 0 : text.split("\\s+").length;
        // Example: 3 words → 3000 + 1125 = 4125 → raised to 6000; 20 words → 10500; 40 words →
        // exactly the 18000 cap.
        return Math.clamp(NOTICE_BASE_MS + words * NOTICE_MS_PER_WORD, NOTICE_MIN_MS, NOTICE_MAX_MS);
    }

    private static long fadeStart(long durationMs) {
        // A duration shorter than the fade window starts fading immediately.
        return Math.max(0, durationMs - FADE_MS);
    }

    /**
     * `renderHud` ignores the tick counter; all timing uses wall-clock milliseconds.
     */
    public static void initialize() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES, HUD_ELEMENT_ID,
                (context, tickCounter) -> renderHud(context));
    }

    public static void show(OpkontorSyncManager.NoticeType type, class_2561 message) {
        // Newest first, so the newest notice is drawn at the top; trimming removes from the end,
        // which holds the oldest.
        hudNotices.add(0, new Notice(type, message, System.currentTimeMillis()));
        while (hudNotices.size() > MAX_VISIBLE_NOTICES) {
            hudNotices.remove(hudNotices.size() - 1);
        }
    }

    private static void renderHud(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        // The list is left untouched here, so notices keep aging by wall clock and are pruned on
        // the next HUD draw.
        if (client.field_1755 instanceof NoticeHost) {
            return; // the open screen renders its own notices
        }
        if (hudNotices.isEmpty()) {
            return;
        }

        // Lay out and draw at the HUD scale factor; mouse coordinates are mapped into that space.
        float scale = OpkontorUiScale.hudFactor();
        // The width is divided by the scale so layout happens in scaled units. Example: 1920 at
        // scale 1.5 → 1280.
        int virtualW = (int) Math.ceil(client.method_22683().method_4486() / scale);
        // -1 lies left of and above every notice, so nothing counts as hovered when `field_1755`
        // is null.
        int mouseX = -1;
        int mouseY = -1;
        if (client.field_1755 != null) {
            // The raw cursor position is rescaled by the ratio of the two window sizes, then
            // divided by `scale`, so it lands in the same space as `virtualW`.
            mouseX = (int) (client.field_1729.method_1603() * client.method_22683().method_4486()
                    / client.method_22683().method_4480() / scale);
            mouseY = (int) (client.field_1729.method_1604() * client.method_22683().method_4502()
                    / client.method_22683().method_4507() / scale);
        }

        if (scale == 1.0f) {
            drawHudNotices(context, client.field_1772, virtualW, mouseX, mouseY);
            return;
        }

        // Push and pop bracket the scale so it does not leak into later HUD drawing.
        context.method_51448().pushMatrix();
        context.method_51448().scale(scale, scale);
        drawHudNotices(context, client.field_1772, virtualW, mouseX, mouseY);
        context.method_51448().popMatrix();
    }

    public static void drawHudNotices(class_332 context, class_327 font, int screenW, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        hudNotices.removeIf(notice -> notice.expired(now));
        if (hudNotices.isEmpty()) {
            return;
        }

        // A third of the width, clamped to 180..360 and anchored 8px from the top-right. Example:
        // 960 → 320; 480 → 160 → 180.
        int noticeW = Math.clamp(screenW / 3, 180, 360);
        draw(context, font, hudNotices, now, screenW - noticeW - 8, 8, noticeW, mouseX, mouseY);
    }

    public static void draw(class_332 context, class_327 font, List<Notice> notices, long now,
                            int x, int y, int noticeW, int mouseX, int mouseY) {
        // Notices stack downward from `y`, each 8px below the previous one.
        for (Notice notice : notices) {
            List<String> lines = OpkontorTheme.wrap(font, notice.message.getString(), noticeW - 30);
            // 20px of header plus 11 per wrapped line, at least 42. One line → 31 → 42; three
            // lines → 53.
            int h = Math.max(20 + lines.size() * 11, 42);
            // During the first 180ms the notice slides left from 22px to its place. Age 90 →
            // round(0.5 × 22) = 11.
            int slide = notice.age(now) < 180 ? Math.round((1 - notice.age(now) / 180f) * 22) : 0;
            int nx = x + slide;
            // The hover test uses the slid x so it matches what is drawn.
            boolean hovered = mouseX >= nx && mouseX < nx + noticeW
                    && mouseY >= y && mouseY < y + h;
            // Ticked before the age is read, so a hover hold takes effect in the same frame.
            notice.tick(now, hovered);
            long age = notice.age(now);
            int alpha = alpha(age, notice.durationMs);
            // Skipping also skips the `y` advance, so later notices close the gap.
            if (alpha <= 0) continue;

            int accent = accent(notice.type);
            String label = label(notice.type);

            int bg = OpkontorTheme.withAlpha(0xF21B1B1B, alpha);
            int accentC = OpkontorTheme.withAlpha(accent, alpha);
            int accentShadow = OpkontorTheme.withAlpha(OpkontorTheme.darken(accent, 0.40f), alpha);
            int textColor = OpkontorTheme.withAlpha(0xFFFFFFFF, alpha);

            // Soft drop shadow.
            context.method_25294(nx + 3, y + 3, nx + noticeW + 3, y + h + 3,
                    OpkontorTheme.withAlpha(0xFF000000, Math.min(alpha, 0x96)));
            context.method_25294(nx, y, nx + noticeW, y + h, bg);
            OpkontorTheme.draw3DBorder(context, nx, y, noticeW, h, accentC, accentShadow);
            OpkontorTheme.draw3DBorder(context, nx + 1, y + 1, noticeW - 2, h - 2, 0x33FFFFFF, 0x88000000);
            context.method_25294(nx + 4, y + 4, nx + 8, y + h - 4, accentC);
            context.method_25303(font, label, nx + 16, y + 6, accentC);

            int textY = y + 19;
            for (String line : lines) {
                context.method_25303(font, line, nx + 16, textY, textColor);
                textY += 11;
            }

            // Brief accent flash while the notice is new.
            if (age < 450) {
                // The overlay starts at 0x5F and falls linearly to 0 at 450ms. It is capped by the
                // fade alpha so it never outshines a fading notice.
                int flashA = Math.round((1 - age / 450f) * 0x5F);
                context.method_25294(nx, y, nx + noticeW, y + h,
                        OpkontorTheme.withAlpha(accent, Math.min(flashA, alpha)));
            }
            y += h + 8;
        }
    }

    /**
     * Full alpha until `durationMs - FADE_MS`, then linear to 0 over `FADE_MS`. Example: duration
     * 6000, age 5550 → progress 0.5 → 128.
     */
    public static int alpha(long ageMs, long durationMs) {
        long fadeStart = fadeStart(durationMs);
        if (ageMs < fadeStart) return 0xFF;
        long fadeAge = ageMs - fadeStart;
        float progress = Math.min(fadeAge / (float) FADE_MS, 1);
        return Math.max(Math.round(0xFF * (1 - progress)), 0);
    }

    public static int accent(OpkontorSyncManager.NoticeType type) {
        // ERROR and DISPUTE share one red; a null type falls back to gold.
        if (type == null) return OpkontorTheme.COLOR_GOLD;
        return switch (type) {
            case INFO -> 0xFF5AA9E6;
            case SUCCESS -> 0xFF5BD16A;
            case WARNING -> 0xFFF0A830;
            case ERROR, DISPUTE -> 0xFFE5534B;
        };
    }

    public static String label(OpkontorSyncManager.NoticeType type) {
        // A null type gets the same label as INFO.
        if (type == null) return "HINWEIS";
        return switch (type) {
            case INFO -> "HINWEIS";
            case SUCCESS -> "ERFOLG";
            case WARNING -> "ACHTUNG";
            case ERROR -> "FEHLER";
            case DISPUTE -> "STREITFALL";
        };
    }

}
