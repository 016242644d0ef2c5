package com.telteria.opkontor.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.game.Game;

/**
 * The backend stand-in on a free port and the stand-in game with the mod in this JVM, started the way
 * stubs/play starts them (development environment, API and update feeds on the stand-in). Each test class
 * runs in a fresh JVM, so one world per class.
 */
public final class TestWorld {
    public final BackendServer backend;
    public final Game game;
    public final String base;
    public final Path dir;

    private TestWorld(BackendServer backend, Game game, String base, Path dir) {
        this.backend = backend;
        this.game = game;
        this.base = base;
        this.dir = dir;
    }

    public static TestWorld start(String player) throws IOException {
        return start(player, settings -> { }, game -> { });
    }

    public static TestWorld start(String player, Consumer<BackendServer.Settings> backendSettings,
                                  Consumer<Game.Settings> gameSettings) throws IOException {
        Path dir = Files.createTempDirectory("opkontor-test");
        BackendServer.Settings settings = new BackendServer.Settings();
        settings.port = 0;
        settings.data = dir.resolve("backend");
        backendSettings.accept(settings);
        BackendServer backend = BackendServer.start(settings);
        String base = "http://127.0.0.1:" + backend.port();
        if (System.getProperty("fabric.development") == null) {
            System.setProperty("fabric.development", "true");
        }
        System.setProperty("opkontor.apiBase", base);
        System.setProperty("opkontor.update.modrinth.apiBaseUrl", base);
        System.setProperty("opkontor.update.github.apiBaseUrl", base);
        Game.Settings game = new Game.Settings();
        game.name = player;
        game.gameDir = dir.resolve(player);
        gameSettings.accept(game);
        return new TestWorld(backend, Game.start(game), base, dir);
    }

    /** Runs each input line as the player types it. */
    public TestWorld play(String... lines) {
        for (String line : lines) {
            game.handle(line);
        }
        return this;
    }

    /** Ticks until a line printed since the last input contains the fragment; fails after the time. */
    public void expect(String fragment, int seconds) {
        if (!game.awaitOutput(fragment, seconds)) {
            throw new AssertionError("\"" + fragment + "\" not seen; output:\n" + String.join("\n", game.output()));
        }
    }

    /** The text of the open screen, as "show" prints it. */
    public String screen() {
        int from = game.output().size();
        game.handle("show");
        return String.join("\n", game.output().subList(from, game.output().size()));
    }

    /** Ticks until the open screen shows the fragment; returns the screen, fails after the time. */
    public String expectScreen(String fragment, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        String screen;
        while (!(screen = screen()).contains(fragment)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("\"" + fragment + "\" not on screen:\n" + screen);
            }
            game.tick(4);
            LockSupport.parkNanos(200_000_000L);
        }
        return screen;
    }

    /** The y at which the screen text (as "show" prints it) draws the first text that starts with the fragment. */
    public static int y(String screen, String fragment) {
        Matcher m = Pattern.compile(",(-?\\d+)] " + Pattern.quote(fragment)).matcher(screen);
        if (!m.find()) {
            throw new AssertionError("\"" + fragment + "\" not on screen:\n" + screen);
        }
        return Integer.parseInt(m.group(1));
    }

    /**
     * Runs the game in a child JVM, as stubs/play does (input lines, then "quit"), and returns what it printed.
     * With a mod jar, the mod's classes are taken from that jar only; options are -D settings and game options.
     */
    public static String runGame(Path mod, List<String> options, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                String.join(File.pathSeparator, Arrays.stream(System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")).split(File.pathSeparator))
                        .filter(e -> mod == null || !e.endsWith("classes")).toList())));
        options.stream().filter(o -> o.startsWith("-D")).forEach(command::add);
        command.add("stubs.game.Game");
        options.stream().filter(o -> !o.startsWith("-D")).forEach(command::add);
        if (mod != null) {
            command.addAll(List.of("--mod", mod.toString()));
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(20, TimeUnit.SECONDS);
        return out;
    }
}
