/*
 * Caches one DriverClassLoader per normalized directory path, so every driver loaded from the same
 * directory shares a loader and its loaded classes.
 */
package com.cyderel.datasource.connection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverClassLoaderFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(DriverClassLoaderFactory.class);
	
	private static Map<Path, DriverClassLoader> loaders = new HashMap<>();
	
	public static DriverClassLoader getDriverClassLoader(Path path) throws IOException {
		Objects.requireNonNull(path, "driver directory path is null");
		
		LOGGER.trace("ClassLoader instance count: {}", loaders.size());
		
		// Normalizing first makes a/./b and a/b share one cache entry; paths that differ
		// otherwise, such as relative versus absolute, still get separate loaders.
		Path normalizedPath = path.normalize();
		if(!loaders.containsKey(normalizedPath)) {
			var loader = new DriverClassLoader(normalizedPath);
			loaders.put(normalizedPath, loader);
			return loader;
		}
		
		LOGGER.debug("Found existing driver loader; will re-use");
		return loaders.get(normalizedPath);
	}
}
