// Stand-in for Bukkit's PluginManager: loads plugins with their own class loaders (which also see each
// other's classes), enables and disables them, and passes events to their listeners by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads a plugin jar, or a folder that holds a plugin.yml and the plugin's classes.
     */
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        PluginClassLoader loader = new PluginClassLoader(file);
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        loaders.add(loader);
        Plugin plugin = JavaPlugin.create(description, file, loader);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugins.put(description.getName(), plugin);
        description.getCommandNames().forEach(name -> commands.put(name.toLowerCase(), new PluginCommand(plugin)));
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        server.getScheduler().cancelTasks(plugin);
        listeners.removeIf(registered -> registered.plugin() == plugin);
    }

    /**
     * Only public methods are scanned, and a marked method with a wrong parameter list is skipped
     * silently; Bukkit also registers declared non-public handlers and logs an error for invalid
     * ones.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(new RegisteredListener(plugin, listener, method, handler.priority()));
            }
        }
        listeners.sort(Comparator.comparing(RegisteredListener::priority));
    }

    /**
     * Handlers are matched by their parameter type, so one taking a supertype receives every
     * subtype; Bukkit dispatches through each event class's handler list instead.
     */
    public void callEvent(Event event) {
        for (RegisteredListener registered : new ArrayList<>(listeners)) {
            if (registered.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registered.method().invoke(registered.listener(), event);
                } catch (InvocationTargetException ex) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + registered.plugin().getName(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    private record RegisteredListener(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(File file) throws IOException {
            super(new URL[]{file.toURI().toURL()}, Server.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwnClass(name);
            } catch (ClassNotFoundException ex) {
                for (PluginClassLoader other : loaders) {
                    try {
                        return other.findOwnClass(name);
                    } catch (ClassNotFoundException ignored) {
                        // not in that plugin either
                    }
                }
                throw ex;
            }
        }

        private Class<?> findOwnClass(String name) throws ClassNotFoundException {
            Class<?> found = findLoadedClass(name);
            return found != null ? found : super.findClass(name);
        }

        /**
         * A plugin's resources come from its own jar only.
         */
        @Override
        public URL getResource(String name) {
            return findResource(name);
        }
    }
}
