// Stand-in for Bukkit's MetadataValue: a value that a plugin stored on an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    boolean asBoolean();

    Plugin getOwningPlugin();
}
