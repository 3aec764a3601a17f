/*
 * Stand-in for the Bukkit server API: only what the plug-in and the host stand-in call.
 */
package org.bukkit.configuration.file;

import java.util.Map;

/**
 * A plug-in's settings: the values of its config.yml, over the defaults of the config.yml in its jar.
 */
public class FileConfiguration {
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;

    public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    private Object get(String path) {
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    /** False when the value is missing or not a boolean. */
    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    /** The value's text, a number's too; null when missing. */
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public Options options() {
        return new Options();
    }

    public class Options {
        /** With true, the defaults that the file lacks become values. */
        public Options copyDefaults(boolean value) {
            if (value) {
                defaults.forEach(values::putIfAbsent);
            }
            return this;
        }
    }
}
