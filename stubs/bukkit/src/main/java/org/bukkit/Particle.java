// Stand-in for Bukkit's Particle: particles are only drawn by a client, so nothing here shows them.
package org.bukkit;

public enum Particle {
    FLAME
}
