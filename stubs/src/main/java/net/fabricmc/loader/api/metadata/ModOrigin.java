// Stand-in for Fabric Loader's mod origin: the jar or folder the mod was loaded from (OPKONTOR test host).
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {
    private final Path path;

    public ModOrigin(Path path) {
        this.path = path;
    }

    public Kind getKind() {
        return Kind.PATH;
    }

    public List<Path> getPaths() {
        return List.of(path);
    }

    public enum Kind { PATH, NESTED, UNKNOWN }
}
