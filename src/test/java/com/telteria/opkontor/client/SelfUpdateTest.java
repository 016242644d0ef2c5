/*
 * Runs the game twice in child JVMs from mod jars built out of target/classes. The first run, from
 * a 1.0.0 jar, finds 1.0.1 in the backend's release feed, installs it and renames the old jar; the
 * second run, from the installed jar, announces the update, removes the old jar and refuses a
 * GitHub-style offer of 1.0.2 whose digest does not match the download.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import stubs.backend.BackendServer;

/** J33: outside the development environment a newer jar from the feed is installed, announced after the restart; a wrong digest is refused. */
class SelfUpdateTest {
    @Test
    void installsNewerJarAndRefusesWrongDigest() throws Exception {
        Path dir = Files.createTempDirectory("opkontor-update");
        BackendServer.Settings settings = new BackendServer.Settings();
        // Port 0 lets the backend pick a free port, read back through port().
        settings.port = 0;
        settings.data = dir.resolve("backend");
        BackendServer backend = BackendServer.start(settings);
        String base = "http://127.0.0.1:" + backend.port();
        Path mods = dir.resolve("Spieler/mods");
        jar(mods.resolve("opkontor-fabric-1.0.0.jar"), "1.0.0");
        // Placed in the backend's release folder, this is the jar the backend's feed offers as
        // 1.0.1; the second feed below downloads it too.
        jar(settings.data.resolve("releases/opkontor-fabric-1.0.1.jar"), "1.0.1");
        List<String> options = List.of("-Dfabric.development=false", "-Dopkontor.update.modrinth.apiBaseUrl=" + base,
                "-Dopkontor.update.github.apiBaseUrl=" + base, "--name", "Spieler", "--gameDir", dir.resolve("Spieler").toString(),
                // Not the trading server: outside the development environment the mod would sign in at its production URL.
                "--server", "localhost");

        // The child JVM takes the mod's classes from this jar only; "wait 3" gives the update
        // check time before the run quits.
        String out = TestWorld.runGame(mods.resolve("opkontor-fabric-1.0.0.jar"), options, "wait 3");
        assertTrue(out.contains("[chat] [✓] OPKONTOR › OPKONTOR 1.0.1 wurde installiert. Bitte Minecraft neu starten."), out);
        // The installed name carries the game version suffix, while the replaced jar is kept
        // beside it with ".old" appended.
        Path installed = mods.resolve("opkontor-fabric-1.0.1+mc1.21.10.jar");
        assertTrue(Files.exists(installed) && Files.exists(mods.resolve("opkontor-fabric-1.0.0.jar.old")));

        // A GitHub-shaped feed offering 1.0.2 with a digest that does not match the download.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            // Only the release list path answers; any other path gets a 404 with no body (length
            // -1).
            boolean list = exchange.getRequestURI().getPath().endsWith("/releases");
            byte[] body = ("[{\"tag_name\":\"v1.0.2\",\"name\":\"OPKONTOR 1.0.2\",\"assets\":[{\"name\":\"opkontor-fabric-1.0.2.jar\","
                    + "\"browser_download_url\":\"" + base + "/downloads/opkontor-fabric-1.0.1.jar\",\"digest\":\"sha256:00ff\"}]}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(list ? 200 : 404, list ? body.length : -1);
            try (OutputStream o = exchange.getResponseBody()) {
                if (list) o.write(body);
            }
        });
        feed.start();
        // The feed's github.apiBaseUrl comes after the backend's in the list, and the JVM uses the
        // last value of a repeated -D setting.
        out = TestWorld.runGame(installed, Stream.concat(options.stream(), Stream.of("-Dopkontor.update.source=github",
                "-Dopkontor.update.github.apiBaseUrl=http://127.0.0.1:" + feed.getAddress().getPort())).toList(), "wait 3");
        feed.stop(0);
        backend.stop();
        assertTrue(out.contains("[chat] [✓] OPKONTOR › OPKONTOR wurde auf 1.0.1 aktualisiert (vorher 1.0.0)."), out);
        assertTrue(out.contains("SHA-256-Prüfung fehlgeschlagen"), out);
        assertFalse(out.contains("1.0.2 wurde installiert"), out);
        // The second start removes the jar left over from the first install.
        assertFalse(Files.exists(mods.resolve("opkontor-fabric-1.0.0.jar.old")));
        assertFalse(Files.exists(mods.resolve("opkontor-fabric-1.0.2+mc1.21.10.jar")));
    }

    /** The mod's built classes and resources as a jar with the given version in fabric.mod.json. */
    static void jar(Path target, String version) throws Exception {
        // Builds from whatever the build left in target/classes, so it needs the compiled classes
        // and resources to exist.
        Files.createDirectories(target.getParent());
        Path classes = Path.of("target/classes");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to target/classes with forward slashes, so backslashes
                // from a Windows path are replaced.
                String name = classes.relativize(file).toString().replace('\\', '/');
                byte[] bytes = Files.readAllBytes(file);
                if (name.equals("fabric.mod.json")) {
                    // Only the first "version": "…" pair with exactly one space after the colon is
                    // rewritten; the rest of fabric.mod.json stays as it was.
                    bytes = new String(bytes, StandardCharsets.UTF_8).replaceFirst("\"version\": \"[^\"]*\"", "\"version\": \"" + version + "\"")
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(bytes);
            }
        }
    }
}
