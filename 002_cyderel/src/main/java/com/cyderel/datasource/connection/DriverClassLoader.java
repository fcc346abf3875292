/*
 * Class loader over every .jar entry in one directory, listed without descending into
 * subdirectories, so a driver can be loaded from jars outside the application class path. Its
 * parent is the platform class loader, not the application loader, so classes on the application
 * class path are not visible to the driver's lookup.
 */
package com.cyderel.datasource.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverClassLoader extends URLClassLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(DriverClassLoader.class);

	/**
	 * Gives each loader a distinct name, DriverLoader-1, DriverLoader-2 and so on, because it is
	 * incremented before use.
	 */
	private static int instanceCounter = 0;

	DriverClassLoader(Path dir) throws IOException {
		super("DriverLoader-" + ++DriverClassLoader.instanceCounter, prepareJarUrls(dir), ClassLoader.getPlatformClassLoader());
	}

	private final static URL[] prepareJarUrls(Path path) throws IOException {

		Objects.requireNonNull(path, "url is null");

		LOGGER.debug("Preparing jar urls for: {}", path);

		try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, "*.jar")) {
			List<URL> urls = new ArrayList<>();
			for (Path p : ds) {
				urls.add(p.toUri().toURL());
			}
			LOGGER.debug("Urls found:{}", urls);
			// The list is copied into an array because the URLClassLoader constructor takes URL[];
			// a directory with no jars gives an empty array.
			var urlArray = new URL[urls.size()];

			for (int i = 0; i < urls.size(); i++) {
				urlArray[i] = urls.get(i);
			}

			return urlArray;
		}
		catch (NotDirectoryException e) {
			LOGGER.error("The driver library path {} is not a directory:{}", path, e.getLocalizedMessage());
			throw e;
		}
		catch (SecurityException e) {
			LOGGER.error("Unable to read directory {}:{}", path, e.getLocalizedMessage());
			throw e;
		}
		catch (IOException e) {
			LOGGER.error("Caught exception while preparing jar urls:{}", e.getLocalizedMessage());
			throw e;
		}
	}
}
