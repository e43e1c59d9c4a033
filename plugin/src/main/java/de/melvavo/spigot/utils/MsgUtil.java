/*
 * Static helpers that turn server metrics into chat text using '&'-style color codes, picking a
 * good, warning or critical color by fixed cut-offs. Each format method builds a coded string and
 * passes it through colorize, which send also uses. separator and header share LINE_LEN and
 * LINE_CHAR so that borders line up.
 */
package de.melvavo.spigot.utils;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;

/**
 * Hilfsmethoden für farbiges Rendern von Nachrichten und die Ausgabe von
 * Formatierungen.
 */
public class MsgUtil {

    /**
     * Prints at most two decimals and drops trailing zeros, so 17.456 becomes "17.46" and 20.0
     * becomes "20".
     */
    private static final DecimalFormat     DF2    = new DecimalFormat("##.##");
    private static final DateTimeFormatter DT     = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /** Einheitliche Länge aller Trennlinien. */
    private static final int  LINE_LEN  = 34;
    private static final char LINE_CHAR = '─';

    /**
     * No instances are made; every member is static.
     */
    private MsgUtil() {}

    public static String colorize(String s) {
        // A null input becomes an empty string rather than failing, so callers may pass optional
        // config text directly.
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }

    public static void send(CommandSender sender, String msg) {
        sender.sendMessage(colorize(msg));
    }

    public static String formatTps(double tps) {
        // Compares the raw value, but the printed number is capped at 20, so 21.3 is shown as "20"
        // in the first color.
        String col = tps >= 18 ? "&a" : tps >= 15 ? "&e" : "&c";
        return colorize(col + DF2.format(Math.min(20, tps)));
    }

    public static String formatMspt(double mspt) {
        String col = mspt <= 40 ? "&a" : mspt <= 50 ? "&e" : "&c";
        return colorize(col + DF2.format(mspt) + "ms");
    }

    public static String formatRam(long used, long max) {
        double pct = (double) used / max * 100;
        // For example, used 1536 and max 2048 give 75.0, which is still the first tier, and the
        // int cast prints "(75%)".
        String col = pct <= 75 ? "&a" : pct <= 90 ? "&e" : "&c";
        return colorize(col + used + "MB / " + max + "MB (" + (int) pct + "%)");
    }

    public static String formatCount(int val, int warn, int crit) {
        // crit is tested first, so a value that reaches both limits gets the critical color.
        String col = val >= crit ? "&c" : val >= warn ? "&e" : "&a";
        return colorize(col + val);
    }

    public static String bar(double val, double max, int len) {
        // For example, val 30, max 40 and len 10 give 7.5, which rounds to 8 filled cells; a value
        // above max is capped at len.
        int filled = (int) Math.min(Math.round(val / max * len), len);
        double pct = val / max * 100;
        String col = pct <= 50 ? "&a" : pct <= 75 ? "&e" : "&c";
        return colorize(col + "█".repeat(filled) + "&8" + "░".repeat(Math.max(0, len - filled)));
    }

    public static String timestamp() {
        return LocalDateTime.now().format(DT);
    }

    public static String separator() {
        return colorize("&8" + String.valueOf(LINE_CHAR).repeat(LINE_LEN));
    }

    /** Kopf-Trennlinie mit eingebettetem Titel in derselben Breite wie {@link #separator()}. */
    public static String header(String title) {
        // For a 6-character title, available is 34-6-2=26 and each side is 13, so 13+1+6+1+13
        // gives 34 columns. A very long title keeps at least three dashes per side and makes the
        // line wider.
        int available = Math.max(6, LINE_LEN - title.length() - 2);
        int side = Math.max(3, available / 2);
        String l = String.valueOf(LINE_CHAR);
        return colorize("&8" + l.repeat(side) + " &b&l" + title + " &8" + l.repeat(side));
    }
}
