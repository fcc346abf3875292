package com.cyderel.bootstrap;

import com.cyderel.common.Terminal;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.status.StatusConsoleListener;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Sets up log4j2 from the log4j2.xml file in the conf folder.
 */
public final class LogConfigurator {

	public static final String LOG_CONFIG_FILE = "log4j2.xml";

	private LogConfigurator() {
	}

	/**
	 * Prints log4j2's own errors (for example a malformed config file) to stderr.
	 */
	public static void registerErrorListener() {
		StatusLogger.getLogger().registerListener(new StatusConsoleListener(Level.ERROR, System.err));
	}

	/**
	 * Reconfigures log4j2 from confDir/log4j2.xml.
	 *
	 * @throws FileNotFoundException when the file is missing
	 */
	public static void configureWithConfig(Path confDir, Terminal terminal) throws FileNotFoundException {
		Path config = confDir.resolve(LOG_CONFIG_FILE);
		if (!Files.isRegularFile(config)) {
			terminal.errorPrintln("Log configuration file not found:" + config);
			throw new FileNotFoundException("Log configuration file not found:" + config);
		}
		Configurator.reconfigure(config.toUri());
		terminal.println("Logger configured from:" + config);
	}
}
