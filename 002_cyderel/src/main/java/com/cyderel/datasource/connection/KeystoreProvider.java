package com.cyderel.datasource.connection;

import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;

import java.io.File;
import java.util.Objects;

public class KeystoreProvider {

    private static final Configuration configuration = Configuration.instance();

    private static final String KEYSTORE_PASS = "cyderel";

    /**
     * Lookup order is the configured key-store path, then cyderel.jks in the working directory,
     * then in CYDEREL_HOME/conf. A configured path is returned without checking that it exists;
     * the result is null when no candidate is found.
     */
    public static String getKeystorePath() {
        String keystorePath = configuration.getString("http-server.connector.https.ssl.key-store");
        if (keystorePath == null) {
            if (!isExists(keystorePath = new File(System.getProperty("user.dir")) + File.separator + "cyderel.jks")) {
                if (!isExists(keystorePath = configuration.getString(ConfigKeys.PROP_CYDEREL_HOME) + File.separator + "conf" + File.separator + "cyderel.jks")) {
                    keystorePath = null;
                }
            }
        }
        return keystorePath;
    }

    /**
     * Falls back to a built-in default when no password is configured.
     */
    public static String getKeystorePassword() {
        return Objects.requireNonNullElse(configuration.getString("http-server.connector.https.ssl.key-store-password"), KEYSTORE_PASS);
    }

    private static boolean isExists(String filePath) {
        return new File(filePath).exists();
    }
}
