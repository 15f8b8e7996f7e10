/*
 * Exposes three referral values of a player to PlaceholderAPI under the identifier referralx, each
 * answered by asking the ReferralX plugin; any other name after "referralx_" gives null, which
 * leaves that placeholder as it stands.
 */
package com.example.referralx;

import org.bukkit.entity.Player;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public class ReferralXPlaceholders extends PlaceholderExpansion {

    private final ReferralX plugin;

    public ReferralXPlaceholders(ReferralX plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "referralx";
    }

    @Override
    public String getAuthor() {
        return "ReferralX";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    /**
     * params is the part after "referralx_", so %referralx_referred% arrives as "referred";
     * String.valueOf turns the count into digits and the flag into "true" or "false", and a null
     * params would make the String switch throw NullPointerException.
     */
    @Override
    public String onPlaceholderRequest(Player player, String params) {
        switch (params) {
            case "referrals":
                return String.valueOf(plugin.getPlayerReferrals(player));
            case "code":
                return plugin.getPlayerReferralCode(player);
            case "referred":
                return String.valueOf(plugin.hasPlayerBeenReferred(player));
            default:
                return null;
        }
    }
}
