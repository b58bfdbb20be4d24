// Stand-in for the StackMob plugin's main class: its presence is what the plugin looks for.
package uk.antiperson.stackmob;

import org.bukkit.plugin.java.JavaPlugin;

public class StackMob extends JavaPlugin {
}
