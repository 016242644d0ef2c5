// Stand-in for Minecraft's server list entry (OPKONTOR test host; not the real game).
package net.minecraft;

public class class_642 {
    public String field_3761;

    public class_642(String address) { this.field_3761 = address; }
}
