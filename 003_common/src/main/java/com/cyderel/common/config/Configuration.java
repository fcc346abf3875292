/*
 * Loads one YAML file into a process-wide Configuration and answers key lookups from it.
 * loadConfigurations parses the file, flattens nested mappings into dotted keys and publishes the
 * result as the singleton that instance returns, so a load must succeed before instance returns
 * anything but null. The getters combine that flattened map with lookups through SystemUtil, in an
 * order that differs between get(String) and get(String, T).
 */
package com.cyderel.common.config;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.SystemUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

    private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    private static final String DOT = ".";

    public final static String ROOT_CONFIG = "cyderel.yaml";

    /**
     * Flattened keys mapped to the leaf values Jackson parsed; a YAML list stays one List value.
     */
    private final Map<String, Object> configs = new HashMap<>();

    private static Configuration singleton;

    private Configuration() {}

    /**
     * Returns null until some loadConfigurations call has succeeded.
     */
    public static final Configuration instance() {
        return singleton;
    }

    public static final synchronized Configuration loadConfigurations(Path confDir)
            throws ConfigurationLoadException {
        LOGGER.info("Loading root config from {}", confDir.toString());
        // Appends cyderel.yaml to the directory, e.g. conf becomes conf/cyderel.yaml, then loads
        // without reload.
        return loadConfigurations(Paths.get(confDir.toString(), ROOT_CONFIG).toFile());
    }

    public static final synchronized Configuration loadConfigurations(File configFile)
            throws ConfigurationLoadException {
        return loadConfigurations(configFile, false);
    }

    public static final synchronized Configuration loadConfigurations(File configFile,
            boolean reload) throws ConfigurationLoadException {
        Objects.requireNonNull(configFile, "ConfigFile is null");

        // Without reload, any later call returns the instance already loaded and ignores
        // configFile, even when it names a different file.
        if (singleton != null && !reload) {
            LOGGER.warn("Configurations have already been loaded");
            return singleton;
        }

        // Checked before parsing, so a wrong path gives a message with the absolute path rather
        // than a Jackson error.
        if (configFile.isDirectory() || !configFile.exists()) {
            throw new ConfigurationLoadException(
                    "Config file either does not exist or a directory:" + configFile.getAbsolutePath());
        }

        try {
            // Published only once loaded, so a failed load keeps the previous instance, if any.
            Configuration configuration = new Configuration();
            configuration.loadConfig(configFile);
            singleton = configuration;
        } catch (JsonParseException | JsonMappingException e) {
            LOGGER.error("Malformed configuration file: {}", configFile.getAbsolutePath());
            throw new ConfigurationLoadException(e);
        } catch (IOException e) {
            LOGGER.error("Unable to read config file:{} ", configFile.getAbsolutePath());
            throw new ConfigurationLoadException(e);
        }

        return singleton;
    }

    private void loadConfig(File configFile) throws IOException {
        Map<String, Object> yamlConfs = parse(configFile);
        // Starts with an empty prefix, so top-level keys get no leading dot.
        buildConfigs(yamlConfs, new StringBuilder());
        LOGGER.info("loaded confs : {}", configs);
    }

    private Map<String, Object> parse(File rootConfFilePath)
            throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper yamlReader = new ObjectMapper(new YAMLFactory());
        return yamlReader.readValue(rootConfFilePath, HashMap.class);
    }

    @SuppressWarnings("unchecked")
    private void buildConfigs(Map<String, Object> map, StringBuilder lastKey) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A fresh builder per entry, so appending the dot for one child never leaks into its
            // siblings' keys.
            StringBuilder newKey = new StringBuilder(lastKey.toString()).append(entry.getKey());
            if (entry.getValue() instanceof Map) {
                buildConfigs((Map<String, Object>) entry.getValue(), newKey.append(DOT));
            } else {
                configs.put(newKey.toString(), entry.getValue());
            }
        }
    }

    /**
     * Returns the first non-null of SystemUtil.getJvmSystemProperty, the YAML map and
     * SystemUtil.getEnvVariable, in that order, so a getJvmSystemProperty value for cluster.name
     * wins over cluster.name: b in the YAML.
     */
    public Object get(final String key) {
        Objects.requireNonNull(key, "Config key is null");
        Object val = SystemUtil.getJvmSystemProperty(key);
        return val == null ? configs.get(key) == null ? SystemUtil.getEnvVariable(key) : configs.get(key) : val;
    }

    public String getString(final String key, final String def) {
        Objects.requireNonNull(key, "Config key is null");
        Object val = SystemUtil.getJvmSystemProperty(key) == null
                ? configs.get(key) == null ? SystemUtil.getEnvVariable(key) : configs.get(key)
                : SystemUtil.getJvmSystemProperty(key);
        if (val != null) {
            // A YAML list becomes one string through CollectionUtil.toString; any other value uses
            // toString, so YAML 8080 returns "8080".
            if (val instanceof Collection) {
                return CollectionUtil.toString((Collection<String>) val);
            } else {
                return val.toString();
            }
        }
        return def;
    }

    public String getString(final String key) {
        Objects.requireNonNull(key, "Config key is null");
        return getString(key, null);
    }

    /**
     * Accepts a String or a value whose primitive form widens to int: Integer, Short, Byte or
     * Character. YAML port: 8080 arrives as an Integer and returns 8080. A non-numeric string
     * throws NumberFormatException from Integer.valueOf; a Long, Double or list throws
     * InvalidConfigurationException.
     */
    public int getInt(final String key, final int def) {
        Objects.requireNonNull(key, "Config key is null");
        Object val = get(key);
        if (val == null) {
            return def;
        }

        if (val instanceof String || ClassUtils
                .isAssignable(ClassUtils.wrapperToPrimitive(val.getClass()), Integer.TYPE, false)) {
            return Integer.valueOf(val.toString());
        } else {
            throw new InvalidConfigurationException(
                    "Value for key:[" + key + "] is not of type int");
        }
    }

    /**
     * Same rules as getInt with long as target, so an Integer also passes: timeout: 5000 returns
     * 5000L. Float and Double still throw InvalidConfigurationException.
     */
    public long getLong(final String key, final long def) {
        Objects.requireNonNull(key, "Config key is null");
        Object val = get(key);
        if (val == null) {
            return def;
        }

        if (val instanceof String || ClassUtils
                .isAssignable(ClassUtils.wrapperToPrimitive(val.getClass()), Long.TYPE, false)) {
            return Long.valueOf(val.toString());
        } else {
            throw new InvalidConfigurationException(
                    "Value for key:[" + key + "] is not of type long");
        }
    }

    /**
     * Unlike get(String), the YAML map is checked first and only a missing key falls back to
     * SystemUtil.getProperty. def must not be null, and the result is typed Object, so callers
     * cast.
     */
    public <T> Object get(final String key, final T def) {
        Objects.requireNonNull(key, "Config key is null");
        Objects.requireNonNull(def, "default value is null");
        Object val = configs.get(key);
        if (val == null) {
            LOGGER.trace("Config property {} not found in config", key);
            val = SystemUtil.getProperty(key);
        }
        return val == null ? def : val;
    }

}
