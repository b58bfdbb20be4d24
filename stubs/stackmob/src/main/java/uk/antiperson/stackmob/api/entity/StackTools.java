// Stand-in for StackMob's StackTools: records the stack size on the entity as StackMob's metadata.
package uk.antiperson.stackmob.api.entity;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.FixedMetadataValue;

public final class StackTools {
    private StackTools() {
    }

    public static void setSize(Entity entity, int size) {
        entity.setMetadata("stack-size", new FixedMetadataValue(Bukkit.getPluginManager().getPlugin("StackMob"), size));
    }
}
