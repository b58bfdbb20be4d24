// Stand-in for Bukkit's FixedMetadataValue: a value that does not change.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public boolean asBoolean() {
        // Unlike Bukkit, a nonzero number gives false here.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
