// Stand-in for Bukkit's Consumer, which World.spawn hands the new entity to.
package org.bukkit.util;

public interface Consumer<T> {
    void accept(T t);
}
