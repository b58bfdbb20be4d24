// Stand-in for a Bukkit server (Bukkit's Server): one world, the players who join on the console, the
// plugins in ./plugins, recipes, and ticks that run only when the console says so. main() reads console
// lines from standard input; the README lists them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit's Server, which is an interface, this is a class that is constructed, started and
 * stopped directly, and runs console lines itself.
 */
public class Server {
    private final File root;
    private final World world = new World("world");
    private final List<Player> players = new ArrayList<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger = createLogger("");
    private boolean running = true;

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.shutdown();
        System.exit(0);
    }

    /**
     * Loads every jar in plugins/ and then the given plugin files, and enables them all once all are loaded.
     */
    public void start(File... morePlugins) throws IOException {
        world.load(new File(root, "world/blocks.txt"));
        List<File> files = new ArrayList<>();
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            files.addAll(Arrays.asList(jars));
        }
        files.addAll(Arrays.asList(morePlugins));
        for (File file : files) {
            try {
                pluginManager.loadPlugin(file);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Could not load '" + file + "'", ex);
            }
        }
        Arrays.stream(pluginManager.getPlugins()).forEach(pluginManager::enablePlugin);
        logger.info("Done! Type console lines, or stop.");
    }

    public void shutdown() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        try {
            world.save(new File(root, "world/blocks.txt"));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save the world", ex);
        }
        running = false;
    }

    public File getRoot() {
        return root;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * This is always the one world made with the server; Bukkit lists every loaded world.
     */
    public List<World> getWorlds() {
        return List.of(world);
    }

    /**
     * This is a copy taken now, where Bukkit returns a view of the online players.
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    /**
     * Only an exact name, ignoring case, is found; Bukkit's getPlayer also finds an online player
     * whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean addRecipe(Recipe recipe) {
        return recipes.add(recipe);
    }

    /**
     * Every line printed so far: log lines and messages to the console and to players.
     */
    public List<String> getOutput() {
        return output;
    }

    public void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    /**
     * A logger that prints "[LEVEL] prefix message", with {0} parameters filled in.
     */
    public Logger createLogger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    trace.write(System.lineSeparator());
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                print("[" + record.getLevel() + "] " + prefix + new SimpleFormatter().formatMessage(record) + trace);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /**
     * Runs one console line: a line the README lists, or else a command run as the console.
     */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            Player player = a.length > 1 ? getPlayer(a[1]) : null;
            switch (a[0]) {
                case "join":
                    player = new Player(a[1], a.length > 2 && a[2].equals("op"), new Location(world, 0, 64, 0));
                    players.add(player);
                    world.addEntity(player);
                    logger.info(a[1] + " joined the game");
                    break;
                case "tp":
                    player.teleport(new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                    break;
                case "hold":
                    player.getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
                    break;
                case "kill":
                    kill(player, EntityType.valueOf(a[2].toUpperCase()));
                    break;
                case "place":
                case "click":
                case "break":
                    useBlock(a[0], player, world.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])));
                    break;
                case "pickup":
                    for (Entity item : world.getNearbyEntities(player.getLocation(), 8, 8, 8, entity -> entity instanceof Item)) {
                        player.getInventory().addItem(((Item) item).getItemStack());
                        item.remove();
                    }
                    break;
                case "power":
                    world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).setBlockPower(Integer.parseInt(a[4]));
                    break;
                case "unload":
                    world.unloadChunk(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    break;
                case "tick":
                    // Bukkit's scheduler ticks about twenty times a second on its own; here it
                    // advances only through this loop, one tick per count.
                    for (int n = a.length > 1 ? Integer.parseInt(a[1]) : 1; n > 0; n--) {
                        scheduler.tick();
                    }
                    break;
                case "inv":
                    print(player.getInventory().toString());
                    break;
                case "entities":
                    world.getEntities().forEach(entity -> print(entity.toString()));
                    break;
                case "recipes":
                    recipes.forEach(recipe -> print(recipe.toString()));
                    break;
                case "as":
                    dispatchCommand(player, line.trim().split("\\s+", 3)[2]);
                    break;
                case "tab":
                    String[] words = line.replaceFirst("^\\s*tab\\s+", "").split(" ", -1);
                    String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[]{""};
                    print(String.valueOf(pluginManager.getCommand(words[0]).tabComplete(console, words[0], args)));
                    break;
                case "stop":
                    shutdown();
                    break;
                case "":
                    break;
                default:
                    dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException ex) {
            logger.warning("Could not run '" + line + "': " + ex);
        }
    }

    /**
     * Kills the nearest mob of the type within 16 blocks of the player, else one that spawns beside them.
     */
    private void kill(Player player, EntityType type) {
        LivingEntity target = world.getNearbyEntities(player.getLocation(), 16, 16, 16, entity -> entity.getType() == type).stream()
                .map(LivingEntity.class::cast)
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(player.getLocation())))
                .orElseGet(() -> (LivingEntity) world.spawn(player.getLocation().add(1, 0, 0), type, SpawnReason.NATURAL, null));
        target.setKiller(player);
        target.remove();
        // Bukkit fires this while the dead entity is still in the world; here it has already been
        // removed.
        pluginManager.callEvent(new EntityDeathEvent(target));
        logger.info(player.getName() + " killed " + type);
    }

    private void useBlock(String action, Player player, Block block) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
        if (action.equals("place") && hand != null && hand.getType().isBlock()) {
            Material replaced = block.getType();
            block.setType(hand.getType());
            BlockPlaceEvent event = new BlockPlaceEvent(block, hand.clone(), player);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                block.setType(replaced);
            } else {
                hand.setAmount(hand.getAmount() - 1);
                inventory.setItem(inventory.getHeldItemSlot(), hand);
            }
        } else if (action.equals("click")) {
            pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand == null ? null : hand.clone(), block, EquipmentSlot.HAND));
        } else if (action.equals("break")) {
            BlockBreakEvent event = new BlockBreakEvent(block, player);
            pluginManager.callEvent(event);
            Material type = block.getType();
            if (!event.isCancelled()) {
                block.setType(Material.AIR);
                // One item of the broken block's own material drops, so glass drops glass here,
                // where Bukkit's drops depend on the block and tool.
                if (event.isDropItems() && type != Material.AIR) {
                    world.dropItemNaturally(block.getLocation(), new ItemStack(type));
                }
            }
        }
    }
}
