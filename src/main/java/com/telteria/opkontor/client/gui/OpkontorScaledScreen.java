package com.telteria.opkontor.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Basis fuer Screens mit eigenem UI-Maßstab. Der Inhalt wird in einem virtuellen Raster
 * gezeichnet und per Matrix skaliert; der Maßstab wird bei zu kleinem Fenster so weit
 * verringert, dass die Mindestgroesse passt. Eingabekoordinaten muessen daher durch
 * {@link #toVirtual} geschickt werden.
 */
@Environment(EnvType.CLIENT)
public abstract class OpkontorScaledScreen extends class_437 {
    private float uiScale = 1.0f;

    protected OpkontorScaledScreen(class_2561 title) {
        super(title);
    }

    /** Mindestgroesse (virtuell), auf der der Inhalt vollstaendig passt. */
    protected abstract int minUiWidth();

    protected abstract int minUiHeight();

    /** Zeichnet den Inhalt in virtuellen Koordinaten ({@code mouseX}/{@code mouseY} bereits virtuell). */
    protected abstract void renderContent(class_332 context, int mouseX, int mouseY, float delta);

    /** Setzt Maßstab und virtuelle Groesse fuer das aktuelle Fenster. */
    protected void applyUiScale() {
        int windowWidth = class_310.method_1551().method_22683().method_4486();
        int windowHeight = class_310.method_1551().method_22683().method_4502();
        float wanted = OpkontorUiScale.factor();
        // fit is the largest scale at which the minimum virtual size still fits the window. The
        // max(1, ...) guards against division by zero. Example: a window of 800x500, a minimum of
        // 400x300 and a factor of 2 give fit = min(2.0, 1.67) = 1.67.
        float fit = Math.min((float) windowWidth / Math.max(1, minUiWidth()),
                (float) windowHeight / Math.max(1, minUiHeight()));
        float scale = Math.min(wanted, fit);
        // A NaN, infinite or zero scale falls back to 1, so toVirtual never divides by zero.
        this.uiScale = Float.isFinite(scale) && scale > 0.0f ? scale : 1.0f;
        // Rounded up so the scaled grid covers the whole window: 800 / 1.67 gives a virtual width
        // of 480.
        this.field_22789 = (int) Math.ceil(windowWidth / this.uiScale);
        this.field_22790 = (int) Math.ceil(windowHeight / this.uiScale);
    }

    /** Fenster-Pixel zu virtuellen Koordinaten. */
    protected final double toVirtual(double coordinate) {
        return this.uiScale == 1.0f ? coordinate : coordinate / this.uiScale;
    }

    /** Verschiebt einen Klick in den virtuellen Raum. */
    protected final class_11909 toVirtual(class_11909 click) {
        // At exactly 1.0 the original click is returned unchanged. Otherwise only x and y are
        // converted and comp_4800 is copied as is.
        if (this.uiScale == 1.0f) {
            return click;
        }
        return new class_11909(toVirtual(click.comp_4798()),
                toVirtual(click.comp_4799()), click.comp_4800());
    }

    /** Zeichnet die Kind-Widgets (Buttons/Felder). */
    protected final void renderWidgets(class_332 context, int mouseX, int mouseY, float delta) {
        // renderContent has to call this itself, because method_25394 is final and never draws the
        // children directly. Called there, the widgets fall under the current scale matrix.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // At scale 1 there is no matrix push, and the mouse is passed on unchanged.
        if (this.uiScale == 1.0f) {
            renderContent(context, mouseX, mouseY, delta);
            return;
        }
        // Every push is paired with the popMatrix below. The mouse is rounded to virtual integers
        // before renderContent sees it.
        context.method_51448().pushMatrix();
        context.method_51448().scale(this.uiScale, this.uiScale);
        renderContent(context, (int) Math.round(toVirtual(mouseX)), (int) Math.round(toVirtual(mouseY)), delta);
        context.method_51448().popMatrix();
    }
}
