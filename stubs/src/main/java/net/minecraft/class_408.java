// Stand-in for Minecraft's chat input screen; `text` holds the prefilled line (OPKONTOR test host; not the real game).
package net.minecraft;

public class class_408 extends class_437 {
    public final String text;

    public class_408(String text, boolean draft) {
        super(class_2561.method_43470("Chat"));
        this.text = text;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(field_22793, text, 4, field_22790 - 12, -1);
    }
}
