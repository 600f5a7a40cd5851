// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.profile.PlayerProfile;
import org.yaml.snakeyaml.Yaml;

import standin.serverpassword.ServerPassword;

/**
 * The server program: loads plugins/*.jar, runs 20 ticks a second and reads one console line a
 * tick from standard input (README.md lists the lines). Tests drive the same class from Java.
 */
public class StandInServer implements Server {
    /**
     * Permissions that every player has: those of the vanilla commands of level 0.
     */
    static final Set<String> DEFAULT_PERMISSIONS = new HashSet<>();

    private final File pluginsFolder;
    private final boolean echo;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager pluginManager = new StandInPluginManager(logger);
    private final JavaPluginLoader pluginLoader = new JavaPluginLoader(this);
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<NamespacedKey, Advancement> advancements = new LinkedHashMap<>();
    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Location getSpawnLocation() {
            // The spawn point is fixed at 0.5, 64, 0.5 in the one world "world", where a server
            // reads it from the world's data.
            return new Location(this, 0.5D, 64.0D, 0.5D);
        }
    };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n")) {
                print("[console] " + line);
            }
        }

        @Override
        public String getName() {
            return "Console";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private int waitTicks;
    private boolean running = true;

    public StandInServer(File folder, boolean echo) {
        this.pluginsFolder = new File(folder, "plugins");
        this.echo = echo;
        pluginsFolder.mkdirs();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord logRecord) {
                // A plug-in's logger has the plug-in's name; the server's own has none.
                String from = logRecord.getLoggerName() == null ? "" : "[" + logRecord.getLoggerName() + "] ";
                Throwable thrown = logRecord.getThrown();
                print("[" + logRecord.getLevel().getName() + "] " + from + formatter.formatMessage(logRecord) + (thrown == null ? "" : ": " + thrown));
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Only these three advancements exist, and balanced diet has just two criteria, whereas a
        // server has every vanilla advancement, with balanced diet needing one criterion for each
        // food.
        addAdvancement("story/root", "crafting_table");
        addAdvancement("story/mine_stone", "get_stone");
        addAdvancement("husbandry/balanced_diet", "apple", "bread");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), true);
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            server.loadPlugin(loader, loader.findResource("plugin.yml"));
        }
        if (Arrays.asList(args).contains("--server-password")) {
            server.loadPlugin(ServerPassword.DESCRIPTION, StandInServer.class.getClassLoader());
        }
        server.enablePlugins();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        String endOfInput = new String("stop");
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    input.add(line);
                }
            } catch (IOException ignored) {
            }
            input.add(endOfInput);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long start = System.nanoTime();
            if (server.waitTicks > 0) {
                server.waitTicks--;
            } else {
                String line = input.poll();
                if (line != null) {
                    server.handle(line);
                }
            }
            if (server.running) {
                server.tick();
            }
            long sleep = 50L - (System.nanoTime() - start) / 1_000_000L;
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
        System.exit(0);
    }

    private void addAdvancement(String key, String... criteria) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        List<String> criteriaList = List.of(criteria);
        advancements.put(namespacedKey, new Advancement() {
            @Override
            public NamespacedKey getKey() {
                return namespacedKey;
            }

            @Override
            public Collection<String> getCriteria() {
                return criteriaList;
            }
        });
    }

    /**
     * Loads a plug-in from its plugin.yml, in a jar or on the class path; it is enabled later.
     */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(ClassLoader loader, URL pluginYml) throws IOException, ReflectiveOperationException {
        try (InputStream in = pluginYml.openStream()) {
            return loadPlugin((Map<String, Object>) new Yaml().load(in), loader);
        }
    }

    public Plugin loadPlugin(Map<String, Object> description, ClassLoader loader) throws ReflectiveOperationException {
        Plugin plugin = pluginLoader.loadPlugin(description, loader, pluginsFolder);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (!plugin.isEnabled()) {
                for (PluginCommand command : pluginLoader.getCommands(plugin)) {
                    commandMap.register(plugin.getName(), command);
                }
                pluginLoader.enablePlugin(plugin);
            }
        }
    }

    /**
     * Disables the plug-ins, last loaded first, then lets the players go.
     */
    public void stop() {
        logger.info("The server is stopping");
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginLoader.disablePlugin(plugins[i]);
        }
        for (StandInPlayer player : players.values()) {
            player.disconnect();
        }
        players.clear();
        running = false;
    }

    /**
     * One console line (see README.md); a number that can't be read is answered, and the line skipped.
     */
    public void handle(String line) {
        try {
            handleWords(line);
        } catch (NumberFormatException ex) {
            print("[console] Not a number in: " + line);
        }
    }

    private void handleWords(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (verb.isEmpty()) {
            return;
        }
        if (verb.equals("stop")) {
            stop();
            return;
        }
        if (verb.equals("wait") && words.length > 1) {
            waitTicks = Integer.parseInt(words[1]);
            return;
        }
        if (!Set.of("join", "quit", "chat", "cmd", "click", "rclick", "close", "tab", "show").contains(verb) || words.length < 2) {
            consoleCommand(line.strip());
            return;
        }
        if (verb.equals("join")) {
            join(words[1]);
            return;
        }
        StandInPlayer player = players.get(words[1].toLowerCase(Locale.ROOT));
        String rest = words.length > 2 ? words[2] : "";
        if (player == null) {
            print("[console] " + words[1] + " is not online");
            return;
        }
        switch (verb) {
            case "quit" -> quit(player);
            case "chat" -> chat(player, rest);
            case "cmd" -> command(player, rest.startsWith("/") ? rest : "/" + rest);
            case "click", "rclick" -> click(player, Integer.parseInt(rest.trim()), verb.equals("click") ? ClickType.LEFT : ClickType.RIGHT);
            case "close" -> player.closeInventory();
            case "tab" -> tab(player, rest);
            default -> player.show();
        }
    }

    /**
     * For tests: each line, then one tick.
     */
    public void run(String... lines) {
        for (String line : lines) {
            handle(line);
            tick();
        }
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    public void tick() {
        scheduler.tick();
    }

    public StandInPlayer join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print("[console] " + name + " is already online");
            return null;
        }
        StandInPlayer player = new StandInPlayer(this, name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        // No login events come before the join, and the default join and quit messages differ from
        // a server's "joined the game" and "left the game".
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " has come online");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            broadcastMessage(event.getJoinMessage());
        }
        return player;
    }

    void quit(StandInPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " has gone offline");
        pluginManager.callEvent(event);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.disconnect();
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    private void chat(StandInPlayer player, String message) {
        // The chat event is built as asynchronous but is called on the thread that calls handle,
        // like the other events, where a server calls it from the player's connection thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(players.values()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
        console.sendMessage(line);
    }

    private void command(StandInPlayer player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            commandMap.dispatch(player, event.getMessage().substring(1));
        }
    }

    private void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            commandMap.dispatch(console, event.getCommand());
        }
    }

    private void click(StandInPlayer player, int slot, ClickType type) {
        if (player.getOpenInventory().getTopInventory().getType() == InventoryType.CRAFTING) {
            print("[" + player.getName() + "] no menu is open");
            return;
        }
        // Every click is reported as PICKUP_ALL in a CONTAINER slot, whatever the slot or button,
        // and no items are moved; on a server the action and slot type follow the click, and an
        // uncancelled click moves items.
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, slot, type, InventoryAction.PICKUP_ALL));
    }

    private void tab(StandInPlayer player, String buffer) {
        TabCompleteEvent event = new TabCompleteEvent(player, buffer, commandMap.complete(player, buffer));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("[" + player.getName() + "] tab: " + String.join(", ", event.getCompletions()));
        }
    }

    /**
     * An item's visible name and lore as "NAME | LORE | LORE", or null when it shows no name.
     */
    static String describe(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String name = ChatColor.stripColor(meta.getDisplayName());
        if (name == null || name.isBlank()) {
            return null;
        }
        StringBuilder text = new StringBuilder(name);
        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                text.append(" | ").append(ChatColor.stripColor(line));
            }
        }
        return text.toString();
    }

    /**
     * One line of output, colour codes stripped.
     */
    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        synchronized (output) {
            output.add(plain);
        }
        if (echo) {
            System.out.println(plain);
        }
    }

    /**
     * What was printed so far.
     */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Public, as on a server, where plug-ins reach it by reflection.
     */
    public StandInCommandMap getCommandMap() {
        return commandMap;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy, so it does not follow later joins and quits, where a server gives a read-only
        // live view.
        return new ArrayList<>(players.values());
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20; a server reads it from its properties.
        return 20;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public int broadcastMessage(String message) {
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted; a server throws unless the size is a multiple of 9 from 9 to 54.
        return new StandInInventory(size, InventoryType.CHEST, owner, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        // Only player heads get their own meta type here; a server gives the matching meta type
        // for each material, such as for books or potions.
        return material -> material == Material.AIR ? null
                : material == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return advancements.get(key);
    }

    @Override
    public Iterator<Advancement> advancementIterator() {
        return new ArrayList<>(advancements.values()).iterator();
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        // The UUID is ignored, so the profile has none, unlike a server's, which keeps it.
        return new StandInProfile();
    }
}
