// Stand-in for the game (Minecraft client host) that loads the OPKONTOR mod; test host, not the real game.
// Input lines and what they do: README.md, section "Start".
package stubs.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1132;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2509;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import stubs.Options;

/**
 * Hosts the mod outside Minecraft. start loads it on a single daemon client thread, and handle,
 * tick and awaitOutput then queue each input line or tick onto that same thread through onClient,
 * so all mod code runs on that one thread. After every step, observe compares the open screen, the
 * chat list, the clipboard and the opened links with what it last saw and prints only the changes.
 * Those lines also go into output, where awaitOutput searches from the mark set by the latest
 * handle. main reads stdin lines and handles them between one-tick steps about every 50 ms.
 */
public final class Game {
    /** Options {@code --name X} or {@code --name=X} (a flag alone is "true"), else {@code -Dopkontor.game.name=X}, else the defaults. */
    public static final class Settings {
        public String name = "Spieler", server = "play.opsucht.net";
        public UUID uuid; // null: offline uuid of the name
        public Path gameDir, mod; // null: run/<name>; null: the mod is on the classpath
        public int width = 854, height = 480;
        public boolean singleplayer;

        public static Settings parse(String[] args) {
            Map<String, String> v = Options.read("opkontor.game",
                    List.of("name", "uuid", "gameDir", "mod", "width", "height", "server", "singleplayer"), args);
            Settings s = new Settings();
            v.forEach((n, x) -> {
                switch (n) {
                    case "name" -> s.name = x;
                    case "uuid" -> s.uuid = UUID.fromString(x);
                    case "gameDir" -> s.gameDir = Path.of(x);
                    case "mod" -> s.mod = Path.of(x);
                    case "width" -> s.width = Integer.parseInt(x);
                    case "height" -> s.height = Integer.parseInt(x);
                    case "server" -> s.server = x;
                    case "singleplayer" -> s.singleplayer = Boolean.parseBoolean(x);
                    default -> throw new IllegalArgumentException("unknown setting: " + n);
                }
            });
            return s;
        }

        public Path gameDir() { return (gameDir != null ? gameDir : Path.of("run", name)).toAbsolutePath(); }
    }

    /** GLFW key codes; letters and digits are their own ASCII codes. */
    private static final String KEYS = "SPACE=32 ESCAPE=256 ENTER=257 TAB=258 BACKSPACE=259 DELETE=261 RIGHT=262 LEFT=263 DOWN=264 UP=265 HOME=268 END=269 KP_ENTER=335";

    private final class_310 c = class_310.method_1551();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Client thread");
        t.setDaemon(true);
        return t;
    });
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private volatile int mark;
    private class_437 screen;
    private int chatSeen, linksSeen;
    private String clipboard = "";
    private Set<String> hud = Set.of();

    private Game() {
    }

    /** Loads the mod (from settings.mod, a jar or classes folder, else from the classpath), then joins. */
    public static Game start(Settings s) {
        Game g = new Game();
        g.onClient(() -> {
            g.load(s);
            return null;
        });
        return g;
    }

    /** The printed lines so far. */
    public List<String> output() { return output; }

    /** Runs one input line (see README) on the client thread; "wait N" ticks for N seconds. */
    public void handle(String line) {
        out("> " + line);
        mark = output.size();
        String[] w = line.strip().split("\\s+", 2);
        if (w[0].equals("wait")) {
            if (w.length > 1 && w[1].matches("[\\d.]+")) pass((long) (num(w[1]) * 1000), () -> false);
            else out("[?] wait SECONDS");
            return;
        }
        onClient(() -> {
            try {
                input(line.strip(), w[0], w.length > 1 ? w[1] : "");
            } catch (Exception e) {
                if (e instanceof IllegalArgumentException) out("[?] " + e.getMessage());
                else {
                    out("[error] " + e);
                    e.printStackTrace();
                }
            }
            observe();
            return null;
        });
    }

    public void tick(int n) {
        onClient(() -> {
            for (int i = 0; i < n; i++) tick();
            return null;
        });
    }

    /** Ticks (20/s) until a line printed since the last handle() contains fragment; false after the time. */
    public boolean awaitOutput(String fragment, int seconds) {
        return pass(seconds * 1000L, () -> {
            List<String> o = List.copyOf(output);
            return o.subList(Math.min(mark, o.size()), o.size()).stream().anyMatch(l -> l.contains(fragment));
        });
    }

    public static void main(String[] args) throws Exception {
        Settings s = Settings.parse(args);
        Path mods = s.gameDir().resolve("mods");
        if (s.mod == null && Files.isDirectory(mods)) {
            try (Stream<Path> files = Files.list(mods)) {
                s.mod = files.filter(p -> p.getFileName().toString().matches("opkontor.*\\.jar"))
                        .max(Comparator.comparing(p -> p.toFile().lastModified())).orElse(null);
            }
        }
        Game g = start(s);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            g.tick(1);
            for (String l; (l = lines.poll()) != null; ) {
                g.handle(l);
                if (l.strip().equals("quit")) System.exit(0);
            }
            Thread.sleep(50);
        }
    }

    private void load(Settings s) throws Exception {
        UUID uuid = s.uuid != null ? s.uuid : offline(s.name);
        Path dir = s.gameDir();
        Files.createDirectories(dir);
        System.setProperty("fabric.gameDir", dir.toString());
        ClassLoader loader = s.mod == null ? Game.class.getClassLoader()
                : new URLClassLoader(new URL[] {s.mod.toAbsolutePath().toUri().toURL()}, Game.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        c.window.width = s.width;
        c.window.height = s.height;
        c.session = new class_310.Session(s.name, uuid, "");
        out("[game] " + s.name + " " + uuid + " in " + dir + (s.singleplayer ? ", singleplayer" : ", server " + s.server)
                + ", mod from " + (s.mod == null ? "the classpath" : s.mod));
        JsonElement json;
        try (InputStream in = loader.getResourceAsStream("fabric.mod.json")) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Only the client entrypoints are created here, each through its no-argument constructor,
        // whereas Fabric Loader also runs the main entrypoints before them.
        for (JsonElement e : json.getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            ((ClientModInitializer) loader.loadClass(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // The registry access argument is null here, unlike Fabric, which passes a real one, so a
        // mod that reads it while registering gets null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
        class_746 player = new class_746(new GameProfile(uuid, s.name));
        player.y = 64;
        c.field_1724 = player;
        c.field_1687 = new class_638();
        c.field_1687.players.add(player);
        if (s.singleplayer) {
            c.integratedServer = new class_1132();
            c.integratedServer.players.byId.put(uuid, new class_3222(player.inventory));
        } else {
            c.server = new class_642(s.server);
        }
        c.connection = new class_634();
        c.connection.players.add(new class_640(player.profile));
        // The packet sender argument is null here, unlike Fabric, which passes the sender for the
        // connection.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(c.connection, null, c);
        observe();
    }

    private void tick() {
        try {
            c.runTasks();
            if (c.integratedServer != null) c.integratedServer.runTasks();
            // Only END_CLIENT_TICK is raised; Fabric also raises START_CLIENT_TICK at the start of
            // each tick.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(c);
            Set<String> now = new HashSet<>();
            for (class_332.Drawn d : draw(false)) {
                if (now.add(d.text()) && !hud.contains(d.text()) && !d.text().isBlank()) out("[hud] " + d.text());
            }
            hud = now;
            draw(true);
        } catch (RuntimeException e) {
            out("[error] " + e);
            e.printStackTrace();
        }
        observe();
    }

    private void input(String line, String cmd, String arg) throws Exception {
        class_746 p = c.field_1724;
        class_1661 inv = p.inventory;
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            String command = line.substring(1);
            // A slash command that no client command claims is only printed with a [server] tag,
            // whereas the real client would send it to the server.
            if (commands.getRoot().getChild(command.split(" ", 2)[0]) == null) out("[server] " + line);
            else {
                try {
                    commands.execute(command, new FabricClientCommandSource() { });
                } catch (CommandSyntaxException e) {
                    out("[chat] " + e.getMessage());
                }
            }
            return;
        }
        switch (cmd) {
            case "key" -> {
                int code = key(arg);
                if (c.field_1755 != null) c.field_1755.method_25404(new class_11908(code));
                else class_304.pressKey(code);
            }
            case "type" -> {
                class_437 s = screen();
                for (char ch : arg.toCharArray()) s.charTyped(ch);
            }
            case "click" -> {
                double[] at = arg.matches("-?[\\d.]+\\s+-?[\\d.]+") ? new double[] {num(a[0]), num(a[1])} : find(arg);
                press(at[0], at[1]);
                release(at[0], at[1]);
            }
            case "drag" -> {
                press(num(a[0]), num(a[1]));
                mouse(num(a[2]), num(a[3]));
                screen().method_25403(new class_11909(num(a[2]), num(a[3]), 0), num(a[2]) - num(a[0]), num(a[3]) - num(a[1]));
                release(num(a[2]), num(a[3]));
            }
            case "scroll" -> {
                mouse(num(a[0]), num(a[1]));
                screen().method_25401(num(a[0]), num(a[1]), 0, num(a[2]));
            }
            case "chat" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(arg), false);
            case "give" -> {
                Matcher m = Pattern.compile("(\\d+)\\s+(.+?)(?:\\s+(\\d+))?").matcher(arg);
                if (!m.matches()) throw new IllegalArgumentException("give SLOT ITEM [COUNT]");
                String item = m.group(2);
                class_1799 stack = item.startsWith("{")
                        ? class_1799.field_24671.parse(c.field_1687.registries.method_57093(class_2509.field_11560), class_2522.method_67315(item))
                                .getOrThrow(IllegalArgumentException::new)
                        : new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(item)));
                if (m.group(3) != null) stack.method_7939(Integer.parseInt(m.group(3)));
                inv.setStack(Integer.parseInt(m.group(1)), stack);
                out(slot(Integer.parseInt(m.group(1))));
            }
            case "take" -> {
                int slot = Integer.parseInt(a[0]);
                class_1799 stack = inv.method_5438(slot);
                int left = a.length > 1 ? stack.method_7947() - Integer.parseInt(a[1]) : 0;
                if (left > 0) stack.method_7939(left);
                else inv.setStack(slot, class_1799.field_8037);
                out(slot(slot));
            }
            case "hand" -> {
                inv.selected = Integer.parseInt(arg);
                out(slot(inv.selected));
            }
            case "inv" -> {
                for (int i = 0; i < inv.method_5439(); i++) if (i == inv.selected || !inv.method_5438(i).method_7960()) out(slot(i));
            }
            case "tab" -> c.connection.players.add(new class_640(new GameProfile(offline(arg), arg)));
            case "untab" -> c.connection.players.removeIf(e -> e.method_2966().name().equals(arg));
            case "near" -> {
                class_742 other = new class_742(new GameProfile(offline(arg), arg));
                other.x = p.x + 2;
                other.y = p.y;
                other.z = p.z;
                c.field_1687.players.add(other);
            }
            case "far" -> c.field_1687.players.removeIf(o -> o != p && o.profile.name().equals(arg));
            case "show" -> {
                class_437 s = screen();
                out("[show] " + s.getClass().getSimpleName() + ": " + s.title().getString());
                for (class_332.Drawn d : draw(true)) out("  [" + d.x() + "," + d.y() + "] " + d.text());
            }
            case "hud" -> {
                out("[show] HUD");
                for (class_332.Drawn d : draw(false)) out("  [" + d.x() + "," + d.y() + "] " + d.text());
            }
            case "quit" -> out("[game] quit");
            default -> throw new IllegalArgumentException("unknown input: " + line + " (see README.md, Start)");
        }
    }

    private void observe() {
        if (c.field_1755 != screen) {
            screen = c.field_1755;
            out("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName() + ": " + screen.title().getString()));
            if (screen instanceof class_408 chat) out("[chat input] " + chat.text);
        }
        List<class_2561> chat = c.field_1724 == null ? List.of() : c.field_1724.chat;
        while (chatSeen < chat.size()) out("[chat] " + chat.get(chatSeen++).getString());
        if (!c.field_1774.clipboard.equals(clipboard)) out("[clipboard] " + (clipboard = c.field_1774.clipboard));
        while (linksSeen < class_407.OPENED.size()) out("[link] " + class_407.OPENED.get(linksSeen++));
    }

    private List<class_332.Drawn> draw(boolean screen) {
        class_332 ctx = new class_332();
        if (!screen) {
            // Each HUD element is rendered with a null tick counter, unlike Fabric, which passes
            // the frame's counter; here the HUD renders once per tick or on request rather than
            // once per frame.
            for (HudElement e : new ArrayList<>(HudElementRegistry.ELEMENTS.values())) e.render(ctx, null);
        } else if (c.field_1755 != null) {
            c.field_1755.method_25394(ctx, (int) c.field_1729.x, (int) c.field_1729.y, 0);
        }
        return ctx.drawn;
    }

    /** Centre of the drawn text equal to text, else of the first one containing it. */
    private double[] find(String text) {
        List<class_332.Drawn> drawn = draw(true);
        class_332.Drawn hit = drawn.stream().filter(d -> d.text().strip().equals(text)).findFirst()
                .orElseGet(() -> drawn.stream().filter(d -> d.text().contains(text)).findFirst().orElse(null));
        if (hit == null) throw new IllegalArgumentException("no text \"" + text + "\" on the screen");
        return new double[] {hit.x() + c.field_1772.method_1727(hit.text()) / 2.0, hit.y() + 4};
    }

    private void press(double x, double y) {
        mouse(x, y);
        draw(true);
        screen().method_25402(new class_11909(x, y, 0), false);
    }

    private void release(double x, double y) {
        if (c.field_1755 != null) c.field_1755.method_25406(new class_11909(x, y, 0));
    }

    private void mouse(double x, double y) {
        c.field_1729.x = x;
        c.field_1729.y = y;
    }

    private class_437 screen() {
        if (c.field_1755 == null) throw new IllegalArgumentException("no screen open");
        return c.field_1755;
    }

    private String slot(int i) {
        class_1799 s = c.field_1724.inventory.method_5438(i);
        return "[inv] " + i + (i == c.field_1724.inventory.selected ? " (hand)" : "") + ": "
                + (s.method_7960() ? "empty" : s.method_7947() + "x " + s.method_7909() + " \"" + s.method_7964().getString() + "\"");
    }

    private static int key(String name) {
        String n = name.strip().toUpperCase(Locale.ROOT);
        if (n.length() == 1) return n.charAt(0);
        Matcher m = Pattern.compile("\\b" + Pattern.quote(n) + "=(\\d+)").matcher(KEYS);
        if (!m.find()) throw new IllegalArgumentException("unknown key " + name + "; known: A-Z, 0-9, " + KEYS.replaceAll("=\\d+", ""));
        return Integer.parseInt(m.group(1));
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void out(String line) {
        output.add(line);
        System.out.println(line);
        System.out.flush();
    }

    /** Ticks at 20/s for up to millis or until done. */
    private boolean pass(long millis, BooleanSupplier done) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() >= end) return false;
            tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private <T> T onClient(Callable<T> task) {
        try {
            return thread.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
