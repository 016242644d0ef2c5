// Stand-in for Minecraft's game window; GUI scale 1, so window pixels are GUI coordinates (OPKONTOR test host; not the real game).
package net.minecraft;

public class class_1041 {
    public int width = 854, height = 480;

    public int method_4486() { return width; }
    public int method_4502() { return height; }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    public int method_4495() { return 1; }

    public int method_4476(int wanted, boolean unicode) {
        int s = 1;
        while ((wanted == 0 || s < wanted) && width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        return s;
    }
}
