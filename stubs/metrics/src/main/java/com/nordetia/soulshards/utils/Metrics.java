// Stand-in for the bStats Metrics class: it sends nothing. It keeps the plugin's charts and logs the data
// of each when bStats would submit it, 5 minutes after start and then every 30 minutes.
package com.nordetia.soulshards.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    private final JavaPlugin plugin;
    private final List<AdvancedPie> charts = new ArrayList<>();

    public Metrics(JavaPlugin plugin) {
        this.plugin = plugin;
        // Periods are in ticks, 20 a second.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::submitData, 5 * 60 * 20L, 30 * 60 * 20L);
    }

    public void addCustomChart(AdvancedPie chart) {
        charts.add(chart);
    }

    private void submitData() {
        for (AdvancedPie chart : charts) {
            try {
                // Null or empty data is logged too; bStats leaves such a chart out.
                plugin.getLogger().info("[bStats] " + chart.chartId + ": " + chart.callable.call());
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "[bStats] Failed to get data for chart " + chart.chartId, ex);
            }
        }
    }

    public static class AdvancedPie {
        private final String chartId;
        private final Callable<Map<String, Integer>> callable;

        public AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) {
            this.chartId = chartId;
            this.callable = callable;
        }
    }
}
