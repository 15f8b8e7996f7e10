// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): not the real plug-in.
// It keeps the registered expansions and fills %identifier_name% placeholders through them.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger("PlaceholderAPI");

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        LOGGER.info("Registered expansion: " + expansion.getIdentifier());
        return true;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        LOGGER.info("Unregistered expansion: " + expansion.getIdentifier());
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase()) != null;
    }

    /** Each %identifier_name% whose expansion answers is replaced; the others stay as they are. */
    public static String setPlaceholders(Player player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            PlaceholderExpansion expansion = EXPANSIONS.get(match.group(1).toLowerCase());
            String value = expansion != null ? expansion.onPlaceholderRequest(player, match.group(2)) : null;
            return Matcher.quoteReplacement(value != null ? value : match.group());
        });
    }
}
