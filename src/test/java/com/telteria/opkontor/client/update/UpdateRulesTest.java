/*
 * Calls private methods of the OpkontorUpdateManager singleton through reflection and queries both
 * update sources against a local HTTP server. The call helper finds a method by name and exact
 * parameter types and rethrows the target's own exception. The feed test serves canned Modrinth-
 * and GitHub-shaped JSON by request path, points both sources at it through system properties and
 * checks the candidates each yields and which source active() picks.
 */
package com.telteria.opkontor.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Version order, digest check and the candidates the Modrinth- and GitHub-shaped feeds yield. */
class UpdateRulesTest {
    private static final OpkontorUpdateManager MANAGER = OpkontorUpdateManager.getInstance();

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds private methods of this class only, and the types must equal the
        // declared parameters exactly.
        Method method = OpkontorUpdateManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(MANAGER, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so assertThrows sees the method's own IOException.
            throw (Exception) e.getCause();
        }
    }

    private static int compare(String a, String b) throws Exception {
        // signum lets the tests expect -1, 0 or 1 whatever magnitude compareVersions returns.
        return Integer.signum((int) call("compareVersions", new Class<?>[] {String.class, String.class}, a, b));
    }

    @Test
    void versionOrder() throws Exception {
        // Parts compare as numbers: 10 is above 9 although "10" sorts before "9" as text.
        assertEquals(1, compare("1.0.10", "1.0.9"));
        assertEquals(0, compare("v1.2", "1.2.0"));
        assertEquals(-1, compare("1.2.0-beta.2", "1.2.0"));
        assertEquals(-1, compare("1.2.0-beta.2", "1.2.0-beta.10"));
        assertEquals(-1, compare("1.2.0-2", "1.2.0-alpha"));
        // Unlike SemVer, which ignores build metadata, the part after + takes part in the order
        // here, and its absence sorts lower.
        assertEquals(1, compare("1.2.0+5", "1.2.0+4"));
        assertEquals(-1, compare("1.2.0", "1.2.0+1"));
    }

    @Test
    void digestCheck() throws Exception {
        Path file = Files.createTempFile("opkontor", ".download");
        Files.writeString(file, "abc");
        Class<?>[] types = {Path.class, String.class};
        // Must not throw for this sha256 value written in upper-case hex.
        call("verifyDigest", types, file, "sha256:BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD");
        // An md5 value and an empty digest are expected to pass as well.
        call("verifyDigest", types, file, "md5:0000");
        call("verifyDigest", types, file, "");
        assertThrows(java.io.IOException.class, () -> call("verifyDigest", types, file, "sha1:0000"));
        assertFalse(Files.exists(file), "a refused download is deleted");
    }

    @Test
    void feedCandidates() throws Exception {
        Map<String, String> bodies = Map.of(
                "/v2/project/opkontor/version", "[{\"version_number\":\"2.0.0\",\"version_type\":\"beta\",\"name\":\"B\",\"files\":["
                        + "{\"filename\":\"x.zip\",\"url\":\"u0\",\"primary\":true},{\"filename\":\"x-sources.jar\",\"url\":\"u1\"},"
                        + "{\"filename\":\"x.jar\",\"url\":\"u2\",\"hashes\":{\"sha1\":\"aa\",\"sha512\":\"bb\"}}]},"
                        + "{\"version_number\":\"1.9.0\",\"files\":[{\"filename\":\"y.txt\",\"url\":\"u3\"}]}]",
                "/repos/example-dev/OPKONTOR/releases/latest", "{\"tag_name\":\"V1.5.0\",\"assets\":[{\"name\":\"a.jar\",\"browser_download_url\":\"L\"}]}",
                "/repos/example-dev/OPKONTOR/releases", "[{\"tag_name\":\"V1.5.0\",\"assets\":[{\"name\":\"b.jar\",\"browser_download_url\":\"M\"}]},"
                        + "{\"tag_name\":\"v1.4.0\",\"draft\":true,\"assets\":[{\"name\":\"c.jar\",\"browser_download_url\":\"D\"}]},"
                        + "{\"tag_name\":\"v1.3.0\",\"prerelease\":true,\"assets\":[{\"name\":\"o-mc1.20.jar\",\"browser_download_url\":\"E\"},"
                        + "{\"name\":\"o-mc1.21.100.jar\",\"browser_download_url\":\"H\"},"
                        + "{\"name\":\"o-mc1.21.10.jar\",\"browser_download_url\":\"F\",\"digest\":\"sha256:cc\"}]},"
                        + "{\"tag_name\":\"v1.2.0\",\"assets\":[{\"name\":\"o-mc1.20.jar\",\"browser_download_url\":\"G\"}]}]");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // Paths absent from bodies answer 404 with no body; -1 tells HttpServer there is none.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("opkontor.update.modrinth.apiBaseUrl", base);
        System.setProperty("opkontor.update.github.apiBaseUrl", base);
        UpdateContext context = new UpdateContext("1.21.10", "1.0.0");

        // Only x.jar is expected: the zip and the sources jar are skipped, sha512 is chosen over
        // sha1, and 1.9.0 with just a txt file yields nothing.
        assertEquals(List.of(new UpdateCandidate("2.0.0", "B", true, "u2", "sha512:bb")), UpdateSources.MODRINTH.fetchCandidates(context));
        // Expected: 1.5.0 once, from releases/latest with its asset L and the V dropped; the draft
        // 1.4.0 is skipped; for 1.3.0 only F, whose name carries mc1.21.10 as in the context, not
        // mc1.21.100; 1.2.0, whose one jar names mc1.20, is absent.
        assertEquals(List.of(new UpdateCandidate("1.5.0", "", false, "L", ""), new UpdateCandidate("1.3.0", "", true, "F", "sha256:cc")),
                UpdateSources.GITHUB.fetchCandidates(context));
        // The source name is matched regardless of case, and an unknown name falls back to
        // Modrinth.
        System.setProperty("opkontor.update.source", "GitHub");
        assertTrue(UpdateSources.active() == UpdateSources.GITHUB);
        System.setProperty("opkontor.update.source", "ftp");
        assertTrue(UpdateSources.active() == UpdateSources.MODRINTH);
        server.stop(0);
    }
}
