// Stand-in for Fabric Loader's @Environment marker (OPKONTOR test host; not the real loader).
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}
