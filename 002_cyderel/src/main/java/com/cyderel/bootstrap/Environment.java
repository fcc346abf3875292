/*
 * Holds the resolved installation home and derives the conf, data, log and driver directories from
 * it. Conf and driver paths are rebuilt from the home path on each call, while the log directory
 * is defaulted lazily on first request and the data directory comes from configuration.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.SystemUtil;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.logging.log4j.Level;

public class Environment {

 private Level level;
 private Path cyderelHomeDir;
 private Path dataDir;
 private Path logDir;

 public Environment(Path cyderelHomeDir) {
    // Level and log directory stay null, so getLogDir falls back to home/log.
    this(null, cyderelHomeDir, null);
}

public Environment(Level level, Path cyderelHomeDir, Path logDir) {

    Objects.requireNonNull(cyderelHomeDir, "home dir path is null");
    // Stored absolute, so a relative home such as cyderel is resolved against the working
    // directory once, here.
    this.cyderelHomeDir = cyderelHomeDir.toAbsolutePath();
    this.level = level;
    this.logDir = logDir;

 }

 /**
  * For home /opt/cyderel this gives /opt/cyderel/conf.
  */
 public Path getConfDir() { return Paths.get(cyderelHomeDir.toString(), "conf"); }

 public Path getCyderelHomeDir() { return cyderelHomeDir.toAbsolutePath(); }

 public Level getLevel() { return level; }

 public String getEnvVariable(String name) { return SystemUtil.getEnvVariable(name); }

 /**
  * Resolved on first call and cached, so configuration must already be loaded. A blank setting
  * gives home/data, e.g. /opt/cyderel/data.
  */
 public Path getDataDir() {
    if (dataDir == null) {
        String dataLocation = Configuration.instance().getString(ConfigKeys.PROP_DATA_DIR);

        if (StringUtil.isBlank(dataLocation))
            dataDir = Paths.get(cyderelHomeDir.toString(), "data");
        else
            dataDir = Paths.get(dataLocation);
    }
    return dataDir;
}

 public Path getLogDir() {
    // For home /opt/cyderel the default is /opt/cyderel/log; a log directory given to the
    // constructor is returned as given.
    if (logDir == null)
        logDir = Paths.get(cyderelHomeDir.toString(), "log");
    return logDir;
}

public Path getDriverLib() { return Paths.get(getCyderelHomeDir().toString(), JdbcConnectionFactory.DRIVERS_DIR); }
}
