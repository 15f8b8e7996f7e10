// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): not a server to deploy.
// SnakeYAML reads and writes the YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the file; a missing or empty file gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Malformed YAML throws here in this stub; Bukkit logs it and returns an empty
            // configuration.
            Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (loaded instanceof Map) {
                config.root = (Map<String, Object>) withStringKeys(loaded);
            }
        } catch (IOException e) {
            // as Bukkit does, a file that can't be read loads as empty
        }
        return config;
    }

    /** Keys such as 5: come from SnakeYAML as numbers; paths look them up as text. */
    private static Object withStringKeys(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> section = new LinkedHashMap<>();
        ((Map<?, ?>) node).forEach((key, value) -> section.put(String.valueOf(key), withStringKeys(value)));
        return section;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}
