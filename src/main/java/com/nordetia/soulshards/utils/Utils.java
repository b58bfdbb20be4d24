/*
 * Static helpers used around the plugin: int parsing with a fallback, debug pretty-printing, enum
 * display names, version comparison, uploading text to a paste service, and sending colour-coded
 * messages with {} placeholders.
 */
package com.nordetia.soulshards.utils;

import com.google.gson.JsonParser;
import com.nordetia.soulshards.SoulShards;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Utils {

    private static JsonParser parser = new JsonParser();

    /**
     * Any input that Integer.parseInt rejects, including null or "abc", yields defaultVal.
     */
    public static int getInt(String arg, int defaultVal) {
        int number = defaultVal;
        try {
            number = Integer.parseInt(arg);
        } catch (NumberFormatException ignored) {
        }
        return number;
    }

    public static String prettyToString(Object o) {
        if (o == null) return "null";
        // Puts each field on its own indented line: "Spawner(a=1, b=2)" becomes "Spawner(\n
        // a=1,\n  b=2\n)".
        return o.toString().replace("(", "(\n  ").replace(", ", ",\n  ").replace(")", "\n)");
    }

    public static String prettyEnum(Enum e) {
        // Keeps the first character and lowercases the rest with underscores as spaces: IRON_GOLEM
        // becomes "Iron golem".
        return e.name().charAt(0) + e.name().substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Returns true when v2 is newer than v1. Every 'v' is stripped, dot parts are compared as
     * numbers, and non-numeric parts count as 0. "1.2" vs "1.10" is true (10 > 2), and "1.2" vs
     * "1.2.1" is true because the prefixes tie and v2 is longer.
     */
    public static boolean isHigherVersion(String v1, String v2) {
        String[] v1Split = v1.replace("v", "").split("\\.");
        String[] v2Split = v2.replace("v", "").split("\\.");

        int smallest = Math.min(v1Split.length, v2Split.length);

        for (int i = 0; i < smallest; i++) {
            if (getInt(v2Split[i], 0) > getInt(v1Split[i], 0)) {
                return true;
            } else if (getInt(v1Split[i], 0) > getInt(v2Split[i], 0)) {
                return false;
            } else if (i + 1 == smallest && v2Split.length > v1Split.length) { // if on last loop and v2 size is still bigger
                return true;
            }
        }
        return false;
    }

    public static String postToHastebin(String content) {
        try {
            // The paste server base comes from the hastebinUrl config key, and the content is
            // POSTed to its /documents endpoint.
            String base = SoulShards.getInstance().getConfig().getString("hastebinUrl", "https://hastebin.com");
            URL url = new URL(base + "/documents");
            // Create connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");


            // Send request
            try (DataOutputStream dos = new DataOutputStream(connection.getOutputStream())) {
                dos.write(content.getBytes(StandardCharsets.UTF_8));
                dos.flush();
            }

            // Get response
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the first response line is read as JSON, and its "key" is appended to the
                // base to form the returned link; an IOException makes the method return null.
                String key = parser.parse(br.readLine()).getAsJsonObject().get("key").getAsString();

                return base + "/" + key;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void send(CommandSender sender, String message) {
        // Translates '&' colour codes into chat colours before sending.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    public static void send(CommandSender sender, String message, Object... args) {
        send(sender, format(message, args));
    }

    /**
     * Replaces each "{}" with the next argument in order. Placeholders beyond the arguments stay
     * as "{}", so format("{} of {}", 3) gives "3 of {}". A '{' not closed at once is kept as text,
     * so "{x}" stays "{x}" and "{{}" gives "{" followed by the argument.
     */
    public static String format(String msg, Object... replacements) {
        int i = -1;
        boolean found = false;
        StringBuilder sb = new StringBuilder();
        int amntOfReplacements = replacements.length;

        for (char c : msg.toCharArray()) {
            if (c == '{') {
                if (found) sb.append('{');
                found = true;
            } else if (c == '}' && found) {
                found = false;
                // i counts the placeholders used so far and serves as the index into replacements.
                if (++i >= amntOfReplacements) {
                    sb.append("{}");
                } else {
                    sb.append(replacements[i]);
                }
            } else {
                if (found) {
                    found = false;
                    sb.append('{');
                }
                sb.append(c);
            }
        }
        // Restores a '{' left open at the end of the message.
        if (found) sb.append('{');
        return sb.toString();
    }
}
