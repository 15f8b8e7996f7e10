// Stand-in for the Bukkit API (org.bukkit.ChatColor): not a server to deploy.
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    /** Turns each altColorChar before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9A-FK-ORXa-fk-orx])", "\u00a7");
    }
}
