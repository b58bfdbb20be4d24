/*
 * Runs the spawner plugin's lifecycle: on enable it reads the config, registers the cage and shard
 * recipes, prepares either a JSON flatfile or a MySQL backend through DBController, and loads
 * tiers, the mob blacklist and saved spawners into Handler.INSTANCE. Then it wires metrics, the
 * command and event listener, and starts SpawnerTask every second, plus a periodic database save
 * when MySQL is active. On disable it stops the task, saves with the same backend, cleans up the
 * controllers and removes leftover soul entities. The static instance ties it together: it is set
 * first on enable, read by getInstance and debug, and cleared last on disable.
 */
package com.nordetia.soulshards;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mysql.cj.jdbc.MysqlDataSource;
import com.nordetia.soulshards.commands.SoulShardsCommand;
import com.nordetia.soulshards.obj.Spawner;
import com.nordetia.soulshards.obj.Tier;
import com.nordetia.soulshards.tasks.SpawnerTask;
import com.nordetia.soulshards.utils.DBController;
import com.nordetia.soulshards.utils.Metrics;
import com.nordetia.soulshards.utils.Updater;
import com.nordetia.soulshards.utils.Utils;
import com.zaxxer.hikari.pool.HikariPool;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class SoulShards extends JavaPlugin {

    /**
     * Assigned at the very start of onEnable and nulled at the end of onDisable, so static callers
     * such as debug only work while the plugin is enabled.
     */
    private static SoulShards instance;

    private final Gson gson = new Gson();
    /**
     * Serves both as the flatfile store and, under MySQL, as the source of a one-time migration
     * that deletes it afterwards.
     */
    private final File dataFile = new File(getDataFolder(), "data.json");
    /**
     * Filled once in load with lowercase names; callers must compare against lowercase mob names.
     */
    private final Set<String> blacklistMobs = new HashSet<>();

    /**
     * Handle to the repeating spawner task, kept so onDisable can cancel it.
     */
    private BukkitTask task;
    private SpawnerTask spawnerTask;
    /**
     * debug starts from the config and can be switched at runtime through setDebugMode; stackMob
     * is only a presence check made once on enable.
     */
    private boolean debug, stackMob;

    @Override
    public void onEnable() {
        // Must come before anything below that may call getInstance or the static debug method.
        instance = this;

        //basic config setup
        if (!(new File(getDataFolder(), "config.yml").exists())) {
            saveDefaultConfig();
        }

        getLogger().info("------------------------------------------------");

        debug = getConfig().getBoolean("debug", false);

        //StackMob hook
        stackMob = getServer().getPluginManager().getPlugin("StackMob") != null;
        // Only records that the companion plugin is loaded; the flag is read elsewhere through
        // hasStackMob.
        if (stackMob) {
            getLogger().info("Found StackMob - Enabling integration");
        }

        new Updater(this, 94846, this.getFile(), false);
        getLogger().info("Setting up recipes");
        setupRecipes();
        getLogger().info("Setup recipes");

        //setup the saving method
        getLogger().info("Preparing for loading/saving");
        // Must run before load, because loading under MySQL reads through DBController, which this
        // step initialises.
        setupSavingAndLoading();
        // A failed setup has disabled the plugin, so nothing more is loaded or started.
        if (!isEnabled()) return;

        //load the stuff
        getLogger().info("Loading config and saved data...");
        long start = System.currentTimeMillis();
        load();
        long total = System.currentTimeMillis() - start;
        getLogger().info("Loaded data! Took " + total + "ms");

        //setup metrics
        getLogger().info("Setting up metrics...");
        start = System.currentTimeMillis();
        setupMetrics();
        total = System.currentTimeMillis() - start;
        getLogger().info("Setup metrics! Took " + total + "ms");

        //setup command
        getCommand("soulshards").setExecutor(new SoulShardsCommand());

        //register the events for the plugin
        getServer().getPluginManager().registerEvents(new Events(), this);

        //setup the spawner task and start the dbController saving if it is enabled
        getLogger().info("Starting tasks...");
        start = System.currentTimeMillis();
        spawnerTask = new SpawnerTask();
        // A 20-tick delay and period make the spawner task run once per second on the main server
        // thread.
        task = getServer().getScheduler().runTaskTimer(this, spawnerTask, 20L, 20L);

        //setup the save method if we are using mysql (scheduler periods are in ticks, 20 per second)
        if (DBController.isInitialised()) {
            // Fifteen minutes is 900 seconds, so both the first delay and the period come to 900 ×
            // 20 = 18000 ticks.
            getServer().getScheduler().runTaskTimer(this, () -> DBController.saveSpawners(true), TimeUnit.MINUTES.toSeconds(15L) * 20L, TimeUnit.MINUTES.toSeconds(15L) * 20L);
        }
        total = System.currentTimeMillis() - start;
        getLogger().info("Started tasks! Took " + total + "ms");

        //support links
        getLogger().info("");
        getLogger().info("");
        getLogger().info("Support Server: https://soulshards.example/discord");
        getLogger().info("Donation Url: https://soulshards.example/donate");
        getLogger().info("------------------------------------------------");
    }

    @Override
    public void onDisable() {
        //cancel running task
        if (task != null) {
            task.cancel();
        }

        //save spawners
        save();

        //cleanup controllers
        Handler.cleanUp();
        // Runs after save, because the MySQL branch of save still needs the controller.
        DBController.cleanUp();

        //This is just a check incase any of my souls entities are broken
        for (World world : Bukkit.getWorlds()) {
            // Only entities whose first "soul" metadata value is false are removed; entities with
            // no such metadata are left alone. Metadata lives only in memory, so this has to
            // happen before shutdown.
            world.getEntities().stream().
                    filter(entity -> !entity.getMetadata("soul").isEmpty() && !entity.getMetadata("soul").get(0).asBoolean()).
                    forEach(Entity::remove);
        }

        instance = null;
    }

    private void setupRecipes() {
        try {
            // Eight iron bars around an empty centre craft one Soul Cage; the key is namespaced to
            // this plugin.
            Bukkit.addRecipe(new ShapedRecipe(new NamespacedKey(this, "soul_cage"), getSoulCage())
                    .shape("xxx", "x x", "xxx").setIngredient('x', Material.IRON_BARS).setIngredient(' ', Material.AIR));
            // Smelting one diamond yields three blank shards (no type, tier 0, 0 kills), gives 1.0
            // experience and cooks for 800 ticks, which is 40 seconds.
            Bukkit.addRecipe(new FurnaceRecipe(new NamespacedKey(this, "soul_shard"), getSoulShard(null, 3), Material.DIAMOND, 1.0f, 800));
        } catch (Exception ex) {
            // A failure is only printed, so the plugin keeps enabling without the recipes.
            System.err.println("Failed to setup recipes - " + ex.getMessage());
        }
    }

    /**
     * Picks the backend from saving.method and disables the plugin on an unknown method or a
     * failed MySQL pool, returning before "Prepared!" is logged.
     */
    private void setupSavingAndLoading() {
        //get information from the configuration
        String method = getConfig().getString("saving.method", "flatfile");
        String host = getConfig().getString("saving.host", "localhost");
        int port = getConfig().getInt("saving.port", 3306);
        String database = getConfig().getString("saving.database", "soul_shards");
        String user = getConfig().getString("saving.user", "root");
        String password = getConfig().getString("saving.password", "password");
        //if there is no data for the dataMethod then don't setup
        if (method != null) {
            //if it's flatfile
            if (method.equalsIgnoreCase("flatfile")) {
                getLogger().info("Using flatfile for loading and saving");
                try {
                    // createNewFile is only attempted when the file is missing; the warning fires
                    // only if that attempt returns false.
                    if (!dataFile.exists() && !dataFile.createNewFile()) {
                        getLogger().warning("Unable to create data.json! Restart and try again!");
                    }
                } catch (IOException e) {
                    getLogger().severe("Unable to create data.json - Look this up before contacting the dev!");
                    e.printStackTrace();
                }
            } else if (method.equalsIgnoreCase("mysql")) {
                getLogger().info("Setting up MySQL");
                // The data source carries only host, port and database; the user, password and
                // optional serverTimezone are handed to DBController.init separately.
                MysqlDataSource ds = new MysqlDataSource();
                ds.setServerName(host);
                ds.setPort(port);
                ds.setDatabaseName(database);

                try {
                    DBController.init(user, password, getConfig().getString("saving.serverTimezone"), ds);
                    DBController.setupTables();
                } catch (HikariPool.PoolInitializationException ex) {
                    getLogger().severe("Failed to setup MySQL! Tried to connect to '" + user + "@" + host + ":" + port + "'");
                    getServer().getPluginManager().disablePlugin(this);
                    return;
                }
            } else {
                // Names the one recognised but unsupported method before falling through to the
                // same disable path used for every unknown value.
                if (method.equalsIgnoreCase("mongodb")){
                    getLogger().warning("MongoDB isn't implemented yet! Sorry :( - for now please change to 'flatfile' or 'mysql'.");
                    getServer().getPluginManager().disablePlugin(this);
                    return;
                }
                getLogger().severe("Improper method for saving setup! Please correct this!");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }
        getLogger().info("Prepared!");
    }

    /**
     * Reads tiers and the blacklist from the config, then fills Handler.INSTANCE's spawner set
     * from the chosen backend.
     */
    private void load() {
        ConfigurationSection tiers = getConfig().getConfigurationSection("tiers");
        if (tiers != null) {
            for (String key : tiers.getKeys(false)) {
                // -1 marks a key that is not a number or a value that is missing; Tier is only
                // built when tier, kills and spawnAmount are all set.
                int tier = Utils.getInt(key, -1);
                int kills = tiers.getInt(key + ".kills", -1);
                int spawnDelay = tiers.getInt(key + ".spawnDelay", -1);
                int spawnAmount = tiers.getInt(key + ".spawnAmount", -1);
                boolean redstoneToggle = tiers.getBoolean(key + ".redstoneToggle", false), ignoreDistance = tiers.getBoolean(key + ".ignoreDistance", false);
                if (tier != -1 && kills != -1 && spawnAmount != -1) {
                    // Only spawnDelay has a fallback. For example, key "2" with kills 64,
                    // spawnAmount 4 and no spawnDelay builds Tier(2, 64, 5, 4, false, false) and
                    // logs the warning.
                    if (spawnDelay == -1) {
                        getLogger().warning("No spawn delay was specified, defaulting to 5 seconds! This can be altered in your configuration by adding 'spawnDelay: <value>' to your Tiers");
                        spawnDelay = 5;
                    }
                    Handler.INSTANCE.getTiers().add(new Tier(tier, kills, spawnDelay, spawnAmount, redstoneToggle, ignoreDistance));
                }
            }
            getLogger().info("Loaded in " + Handler.INSTANCE.getTiers().size() + " tiers");
        }

        // The default pair applies only when the key is absent; an empty list in the config means
        // no mob is blacklisted.
        List<String> mobs = getConfig().contains("blacklist.mobs") ? getConfig().getStringList("blacklist.mobs") : Arrays.asList("ender_dragon", "wither");
        blacklistMobs.addAll(mobs.stream().map(String::toLowerCase).collect(Collectors.toList()));
        String method = getConfig().getString("saving.method", "flatfile");
        if (method == null) return;

        if (method.equalsIgnoreCase("flatfile")) {
            loadFromFile();
        } else if (method.equalsIgnoreCase("mysql")) {
            //migrate old data
            if (dataFile.exists() && loadFromFile()) {
                dataFile.delete();
                getLogger().info("Migrated old data from flatfile, this will now be deleted!");
            }
            DBController.loadSpawners();
        }

        getLogger().info("Loaded " + Handler.INSTANCE.getSpawners().size() + " spawners.");
    }

    //save spawners
    private void save() {
        // Uses the same saving.method as on enable; under flatfile the whole spawner set
        // overwrites data.json as one JSON array.
        String method = getConfig().getString("saving.method", "flatfile");
        if (method == null) return;

        if (method.equalsIgnoreCase("flatfile")) {
            //just incase the data file was deleted
            if (!dataFile.exists()) {
                try {
                    // Recreates the file if it was removed while the server ran; a failure here is
                    // only printed, and the FileWriter below then gets its own try.
                    dataFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (FileWriter fw = new FileWriter(dataFile)) {
                fw.write(gson.toJson(Handler.INSTANCE.getSpawners()));
                fw.flush();
            } catch (IOException e) {
                getLogger().severe("Failed to save flatfile! Please lookup the issue before contacting the dev!");
                e.printStackTrace();
            } finally {
                getLogger().info("Saved " + Handler.INSTANCE.getSpawners().size() + " spawners to flatfile!");
            }
        } else if (method.equalsIgnoreCase("mysql")) {
            // Skipped when MySQL setup never initialised, which also covers a plugin disabled
            // during setup.
            if(DBController.isInitialised()){
                DBController.saveSpawners(false);
            }
        }
    }

    private void setupMetrics() {
        Metrics metrics = new Metrics(this);

        //count spawners per type
        metrics.addCustomChart(new Metrics.AdvancedPie("spawner_types", () -> {
            HashMap<String, Integer> types = new HashMap<>();
            for (Spawner spawner : Handler.INSTANCE.getSpawners()) {
                // putIfAbsent seeds 0, then merge adds 1, so two spawners with the same type
                // string give 0 → 1 → 2.
                types.putIfAbsent(spawner.getTypeString(), 0);
                types.merge(spawner.getTypeString(), 1, Integer::sum);
            }
            return types;
        }));

        //find what tiers are most used
        metrics.addCustomChart(new Metrics.AdvancedPie("spawner_tiers", () -> {
            HashMap<String, Integer> types = new HashMap<>();
            for (Spawner spawner : Handler.INSTANCE.getSpawners()) {
                // Spawners without a tier are left out of the tier chart rather than counted under
                // a placeholder.
                if (spawner.getTier() == null) continue;
                types.putIfAbsent(String.valueOf(spawner.getTier().getTier()), 0);
                types.merge(String.valueOf(spawner.getTier().getTier()), 1, Integer::sum);
            }
            return types;
        }));
    }

    /**
     * Builds a fresh glass item on every call; the crafting recipe uses it as its result.
     */
    public ItemStack getSoulCage() {
        ItemStack soulCage = new ItemStack(Material.GLASS);
        ItemMeta im = soulCage.getItemMeta();
        Objects.requireNonNull(im).setDisplayName(ChatColor.GRAY + "Soul Cage");
        im.setLore(Collections.singletonList(ChatColor.YELLOW + "Put a soul shard in and make it a spawner!"));
        soulCage.setItemMeta(im);
        return soulCage;
    }

    @Nonnull
    public ItemStack getSoulShard(@Nullable Spawner spawner, int amount) {
        // A null spawner, or one without a tier, maps to type null, tier 0 and 0 kills, which is
        // how the furnace recipe gets its blank shards.
        return getSoulShard(spawner != null ? spawner.getType() : null, (spawner != null && spawner.getTier() != null ? spawner.getTier().getTier() : 0), spawner != null ? spawner.getKills() : 0, amount);
    }

    public ItemStack getSoulShard(@Nullable EntityType type, int tier, int kills, int amount) {
        ItemStack soulShard = new ItemStack(Material.BLAZE_POWDER, amount);
        ItemMeta im = soulShard.getItemMeta();

        Objects.requireNonNull(im).setDisplayName(ChatColor.DARK_PURPLE + "Soul Shard");
        // The enum name keeps its first letter and lowercases the rest, so ZOMBIE shows as
        // "Zombie" and CAVE_SPIDER as "Cave_spider".
        im.setLore(Arrays.asList(ChatColor.GRAY + "Type: " + (type != null ? type.name().charAt(0) + type.name().substring(1).toLowerCase() : "None"),
                ChatColor.GRAY + "Tier " + tier, ChatColor.GRAY + "Kills: " + kills));

        soulShard.setItemMeta(im);
        return soulShard;
    }

    /**
     * Returns true whenever the file could be read, even if it held no spawners; Gson returns null
     * for an empty file, which adds nothing. Parsed spawners are added to the existing set rather
     * than replacing it.
     */
    private boolean loadFromFile() {
        try (FileReader fr = new FileReader(dataFile)) {
            Type token = new TypeToken<Set<Spawner>>() {
            }.getType();
            Set<Spawner> spawners = gson.fromJson(fr, token);
            if (spawners != null && spawners.size() > 0) {
                Handler.INSTANCE.getSpawners().addAll(spawners);
            }
            return true;
        } catch (IOException e) {
            getLogger().severe("Failed to read from flatfile! Please lookup the issue before contacting the dev!");
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasStackMob() {
        return stackMob;
    }

    public boolean isInDebugMode() {
        return debug;
    }

    public void setDebugMode(boolean enabled) {
        this.debug = enabled;
    }

    /**
     * The {0} placeholder is filled with msg by the logger's message formatting; the message is
     * dropped unless debug mode is on.
     */
    public static void debug(String msg) {
        if (instance.debug) {
            instance.getLogger().log(Level.INFO, "[DEBUG] {0}", msg);
        }
    }

    public static SoulShards getInstance() {
        return instance;
    }

    public Set<String> getBlacklistMobs() {
        return blacklistMobs;
    }

    public SpawnerTask getSpawnerTask() {
        return spawnerTask;
    }
}
