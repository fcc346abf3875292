/*
 * Opens JDBC connections for a datasource using a driver loaded at runtime from a per-product,
 * per-version jar directory. newConnection decrypts the stored secret; newJdbcConnection loads the
 * driver through loadDriver, checks that it accepts the datasource URL, builds properties from the
 * credential, extra JDBC properties and optional SSL settings, then connects. loadDriver resolves
 * the directory through getDriverLibPath, which tries the configured driver library first and the
 * drivers folder under the home directory second, and instantiates the class through a cached
 * DriverClassLoader. Driver and SQL failures surface as DriverException.
 */
package com.cyderel.datasource.connection;

import com.cyderel.bootstrap.Cyderel;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.CipherUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.datasource.ConnectionSettings;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.query.DatasourceProduct;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory class to create instances of JDBC Connection objects
 */
public class JdbcConnectionFactory implements DatasourceConnectionFactory<JdbcConnection> {

	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcConnectionFactory.class);

	/**
	 * Folder name under the home directory used by the fallback lookup in getDriverLibPath.
	 */
	public static final String DRIVERS_DIR = "drivers";

	@Override
	public DatasourceConnection newConnection(Datasource ds) throws DatasourceException, DriverException, ConnectionException {
		Credential credential = ds.getCredential();
		if (credential == null) {
			LOGGER.error("datasource credentials are missing");
			throw new DatasourceException("Credentials are null");
		}

		// The secret is decrypted here and a fresh Credential passed on, so the two-argument
		// overload expects an already decrypted secret.
		return newConnection(ds, new Credential(credential.getPrincipal(), CipherUtil.getInstance().decrypt(credential.getSecret())));
	}

	@Override
	public JdbcConnection newConnection(Datasource ds, Credential credential) throws DatasourceException, DriverException {
		try {
			Connection conn = newJdbcConnection(ds, credential);

			return new JdbcConnection(conn);
		}
		catch (JdbcDriverException | SQLException e) {
			// Driver lookup and SQL errors are wrapped in DriverException; a DatasourceException
			// from a rejected URL or a missing keystore passes through unwrapped.
			LOGGER.error("Exception caught while creating a jdbc connection: {}", e.getMessage());
			throw new DriverException(e);
		}
	}

	public Connection newJdbcConnection(Datasource ds, Credential credential) throws DatasourceException, JdbcDriverException, SQLException {

		LOGGER.info("Instantiating JdbcConnection with datasource {}", ds);

		String driverClass = ds.getDriverClass();
		String driverVerion = ds.getDriverVersion();

		LOGGER.info("Connecting to datasource: {} using driverClass {} and driverVersion {}", ds, driverClass, driverVerion);

		// A new Driver instance is created for every connection; only the class loader for each
		// directory is reused.
		Driver driver = loadDriver(ds.getProduct(), driverClass, driverVerion);

		String connString = ds.jdbcUrl();
		LOGGER.info("Connecting with connection string: {}", connString);
		// acceptsURL lets the loaded driver reject a URL meant for another product before any
		// connect attempt.
		if (!driver.acceptsURL(connString)) {
			LOGGER.error("Invalid connection string: {}", connString);
			throw new DatasourceException("Configured driver does not accept the datasource url");
		}

		// Credential properties form the base; jdbcProps added next overwrite keys they share with
		// it, and the SSL settings below overwrite both.
		Properties properties = credential.properties();

		ConnectionSettings connectionSettings = ds.getConnectionSettings();
		if (connectionSettings != null) {
			if (connectionSettings.getJdbcProps() != null) {
				properties.putAll(ds.getConnectionSettings().getJdbcProps());
			}

			// With SSL on, the same keystore file and password serve as both trust store and
			// client certificate store, and when no keystore is found the connection stops with
			// DatasourceException.
			if (connectionSettings.isUseSSL()) {
				properties.setProperty("useSSL", "true");
				properties.setProperty("requireSSL", "true");
				properties.setProperty("verifyServerCertificate", "true");
				properties.setProperty("enabledTLSProtocols", "TLSv1.2");

				String path = KeystoreProvider.getKeystorePath();
				if (path == null) {
					throw new DatasourceException("Keystore SSL details not found");
				}

				properties.setProperty("trustCertificateKeyStoreUrl", "file:" + path);
				properties.setProperty("trustCertificateKeyStorePassword", KeystoreProvider.getKeystorePassword());
				properties.setProperty("clientCertificateKeyStoreUrl", "file:" + path);
				properties.setProperty("clientCertificateKeyStorePassword", KeystoreProvider.getKeystorePassword());
			}
		}
		// Driver.connect returns null when the driver does not handle the URL; that case becomes a
		// JdbcDriverException here.
		Connection conn = driver.connect(connString, properties);
		if (conn == null) {
			LOGGER.error("The driver selected is not appropriate for ds:{}", ds);
			throw new JdbcDriverException("Incorrect driver selection for datasource");
		}

		return conn;
	}

	protected Driver loadDriver(DatasourceProduct sys, String driverClass, String driverVerion) throws JdbcDriverException {

		Path driverPath = getDriverLibPath(sys, driverVerion);

		LOGGER.info("Loading driver {} for sys {} from path {}", driverClass, sys.name(), driverPath);
		try {
			// Loading through the directory's own class loader lets drivers of different versions
			// coexist; the class needs an accessible no-argument constructor, and the cast
			// requires it to implement java.sql.Driver.
			Class<?> loadedDriverClass = DriverClassLoaderFactory.getDriverClassLoader(driverPath).loadClass(driverClass);

			return (Driver) loadedDriverClass.getDeclaredConstructor().newInstance();
		}
		catch (IOException e) {
			LOGGER.error("Failed to read driver:{}", e.getLocalizedMessage());
			throw new JdbcDriverException(e);
		}
		catch (ClassNotFoundException e) {
			LOGGER.error("Driver class not found: {}", e.getMessage());
			throw new JdbcDriverException(e);
		}
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			LOGGER.error("Driver could not be instantiated: {}", e.getMessage());
			throw new JdbcDriverException(e);
		}
	}

	/**
	 * Returns a URL for the first regular file listed in the driver directory, or null when there
	 * is none; listing order is not sorted, so with several files the choice depends on the file
	 * system.
	 */
	protected URL prepareUrl(DatasourceProduct sys, String driverClass, String driverVerion) throws JdbcDriverException {

		Path path = getDriverLibPath(sys, driverVerion);
		try {
			Optional<Path> file = Files.list(path).filter(candidate -> Files.isRegularFile(candidate)).findFirst();

			return file.isPresent() ? file.get().toUri().toURL() : null;

		}
		catch (IOException e) {
			LOGGER.error("Exception caught while opening dir: {}", path.toAbsolutePath());
			throw new JdbcDriverException(e);
		}
	}

	protected Path getDriverLibPath(DatasourceProduct sys, String driverVerion) throws JdbcDriverException {

		Path libPath = Cyderel.getEnv().getDriverLib();

		// Example: version 1.2 gives <driverLib>/<product>/1.2, where <product> is
		// StringUtil.toLower of the product name; a null or empty version is first replaced by
		// getDriverVersion.
		Path path = Paths.get(libPath.toString(), StringUtil.toLower(sys.name()), getDriverVersion(sys.name(), driverVerion));

		LOGGER.info("configured base path for jdbc jar: {}", path);

		if (!Files.exists(path) || !Files.isDirectory(path)) {
			LOGGER.error("Either the driverLib base path does not exist or its not a dir: {}", path.toAbsolutePath());
			LOGGER.info("Checking home dir drivers ..");
			// The fallback path is CYDEREL_HOME/drivers/<product>/<version>. Here the version is
			// used as given, without the directory lookup, so an empty version resolves to the
			// product directory itself.
			path = Paths.get(Configuration.instance().getString(ConfigKeys.PROP_CYDEREL_HOME), DRIVERS_DIR, StringUtil.toLower(sys.name()), driverVerion);

			if (!Files.exists(path) || !Files.isDirectory(path)) {
				LOGGER.error("Invalid DriverLib base path: {}", path.toAbsolutePath());
				throw new JdbcDriverException("Invalid driverLib base path");
			}
		}

		return path;
	}

	// when no version is given, uses the first version directory found under the driver directory
	private String getDriverVersion(String sysName, String driverVerion) throws JdbcDriverException {

		// A given version is returned unchanged, even if no such directory exists;
		// getDriverLibPath checks that afterwards.
		if (driverVerion == null || driverVerion.isEmpty()) {
			var path = Paths.get(Cyderel.getEnv().getDriverLib().toString(), StringUtil.toLower(sysName));

			try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
				// Directory stream order is not defined, so with several version directories the
				// one chosen may differ between systems; plain files are skipped.
				for (Path entry : stream) {
					if (Files.isDirectory(entry)) {
						driverVerion = entry.getFileName().toString();
						break;
					}
				}
			}
			catch (IOException e) {
				// A missing or unreadable product directory ends the lookup with
				// JdbcDriverException before the home-directory fallback is tried.
				LOGGER.error("No driver found in base path: {}", path.toAbsolutePath());
				throw new JdbcDriverException("No driver found");
			}
		}

		return driverVerion;
	}

}
