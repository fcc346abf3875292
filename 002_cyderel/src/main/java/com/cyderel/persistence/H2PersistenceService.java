/*
 * Opens an H2 file database through a JDBC connection pool, brings its tables in line with
 * DefaultPersistenceModel through H2PersistenceStoreManager, then builds a local and a replicating
 * ops object per entity, all on that one pool. init must run before the other methods, because
 * until then the pool, the store manager and every ops field are null. Each entity has three
 * getters: the local one, the replicating one, and a plain one that picks between them by reading
 * the volatile clustered flag on each call. A caller that keeps an ops object keeps the choice
 * made when it fetched it. dispose closes the pool, and a later init builds a new pool and new
 * ops.
 */
package com.cyderel.persistence;

import com.cyderel.bootstrap.Cyderel;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.entity.AppSettings;
import com.cyderel.persistence.ops.AccessPolicyOps;
import com.cyderel.persistence.ops.AuditOps;
import com.cyderel.persistence.ops.DataClassificationOps;
import com.cyderel.persistence.ops.DatasourceOps;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.persistence.ops.RedactionPolicyOps;
import com.cyderel.persistence.ops.ReplicatingAccessRoleOps;
import com.cyderel.persistence.ops.ReplicatingAuditOps;
import com.cyderel.persistence.ops.ReplicatingDataClassificationOps;
import com.cyderel.persistence.ops.ReplicatingDatasourceOps;
import com.cyderel.persistence.ops.ReplicatingRedactionRoleOps;
import com.cyderel.persistence.ops.ReplicatingRestSourceOps;
import com.cyderel.persistence.ops.ReplicatingSettingsOps;
import com.cyderel.persistence.ops.ReplicatingSignalOps;
import com.cyderel.persistence.ops.ReplicatingUIWidgetOps;
import com.cyderel.persistence.ops.ReplicatingUserGroupOps;
import com.cyderel.persistence.ops.ReplicatingUserOps;
import com.cyderel.persistence.ops.ReplicatingWorkspaceOps;
import com.cyderel.persistence.ops.RestSourceOps;
import com.cyderel.persistence.ops.SettingsOps;
import com.cyderel.persistence.ops.SignalOps;
import com.cyderel.persistence.ops.UIWidgetOps;
import com.cyderel.persistence.ops.UserGroupOps;
import com.cyderel.persistence.ops.UserOps;
import com.cyderel.persistence.ops.WorkspaceOps;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The H2 store: one connection pool over an H2 database file, a plain and a replicating ops
 * instance per entity over that pool. The plain getters give the replicating ops once
 * refreshClusteredMode finds the runtime clustered, the local ones otherwise.
 */
public class H2PersistenceService implements PersistenceService<H2PersistenceStoreManager> {

	private static final Logger LOGGER = LoggerFactory.getLogger(H2PersistenceService.class);

	/**
	 * Database file name under the data dir; H2 adds .mv.db.
	 */
	public static final String DB_NAME = "cyderel";

	/**
	 * User and password handed to JdbcConnectionPool.create; every pooled connection opens the
	 * database with them.
	 */
	private static final String DB_USER = "sa";
	private static final String DB_PASSWORD = "";

	/**
	 * The id DatastoreStateInitializer gives the admin user.
	 */
	private static final String ADMIN_USER_ID = "admin";

	/**
	 * Each query returns exactly one row, since COUNT(*) without GROUP BY always yields one; count
	 * reads the first column of that row.
	 */
	private static final String SQL_COUNT_USER = "SELECT COUNT(*) FROM users WHERE user_id = ?";
	private static final String SQL_COUNT_SETTINGS = "SELECT COUNT(*) FROM settings WHERE settings_key = ?";

	/**
	 * Fixed at construction; only init opens it.
	 */
	private final String url;

	/**
	 * Read by each plain ops getter without locking; volatile so that a change made by
	 * refreshClusteredMode on one thread is seen by getters on other threads.
	 */
	private volatile boolean clustered;

	/**
	 * Set true only at the end of a successful init and false by dispose; a failed init leaves it
	 * unchanged.
	 */
	private volatile boolean initialized;

	private volatile boolean disposed;

	/**
	 * Created by init and shared by every ops object and by count; dispose closes it but leaves
	 * the field assigned.
	 */
	private JdbcConnectionPool h2ConPool;

	/**
	 * Built in init over DefaultPersistenceModel; resolveStoreState and printStoreState use it, so
	 * both need init first.
	 */
	private H2PersistenceStoreManager storeManager;

	/**
	 * Each local and replicating pair below wraps the same pool, and the plain getter for that
	 * entity returns one of the two.
	 */
	private SettingsOps localSettingsOps;
	private ReplicatingSettingsOps replicatingSettingsOps;
	private UserOps localUserOps;
	private ReplicatingUserOps replicatingUserOps;
	private WorkspaceOps localWorkspaceOps;
	private ReplicatingWorkspaceOps replicatingWorkspaceOps;
	private UserGroupOps localUserGroupOps;
	private ReplicatingUserGroupOps replicatingUserGroupOps;
	private DatasourceOps localDataSourceOps;
	private ReplicatingDatasourceOps replicatingDataSourceOps;
	private AccessPolicyOps localAccessPolicyOps;
	private ReplicatingAccessRoleOps replicatingAccessPolicyOps;
	private SignalOps localSignalOps;
	private ReplicatingSignalOps replicatingSignalOps;
	private RestSourceOps localRestSourceOps;
	private ReplicatingRestSourceOps replicatingRestSourceOps;
	private UIWidgetOps localUiWidgetOps;
	private ReplicatingUIWidgetOps replicatingUiWidgetOps;
	private AuditOps localAuditOps;
	private ReplicatingAuditOps replicatingAuditOps;
	private DataClassificationOps localDataClassificationOps;
	private ReplicatingDataClassificationOps replicatingDataClassificationOps;
	private RedactionPolicyOps localRedactionPolicyOps;
	private ReplicatingRedactionRoleOps replicatingRedactionPolicyOps;

	/**
	 * Private, so the two instance factories are the only way to build a service.
	 */
	private H2PersistenceService(String url, boolean clustered) {
		this.url = url;
		this.clustered = clustered;
	}

	/**
	 * A service over DATA_DIR/cyderel, DATA_DIR being Environment.getDataDir()
	 * (persistence.data-path, default $CYDEREL_HOME/data).
	 */
	public static H2PersistenceService instance(boolean clustered) {
		// Example: with a data dir of /opt/cyderel/data the url becomes
		// jdbc:h2:file:/opt/cyderel/data/cyderel; toAbsolutePath resolves a relative data dir
		// against the process working directory.
		String file = Paths.get(Cyderel.getEnv().getDataDir().toString(), DB_NAME).toAbsolutePath().toString();
		return instance("jdbc:h2:file:" + file, clustered);
	}

	/**
	 * A service over the given H2 JDBC url, e.g. jdbc:h2:file:/tmp/store/cyderel.
	 */
	public static H2PersistenceService instance(String url, boolean clustered) {
		return new H2PersistenceService(url, clustered);
	}

	/**
	 * Opens the pool, brings the tables in line with the model and builds the ops.
	 */
	@Override
	public synchronized void init() throws PersistenceServiceException {
		LOGGER.info("Initializing H2 persistence service at {}", url);
		try {
			// The pool comes first because resolveStoreState needs it. When a Configuration
			// exists, the configured maximum replaces the pool's own, and a missing key keeps the
			// pool's current value.
			h2ConPool = JdbcConnectionPool.create(url, DB_USER, DB_PASSWORD);
			Configuration conf = Configuration.instance();
			if (conf != null) {
				h2ConPool.setMaxConnections(conf.getInt(ConfigKeys.PERSISTENCE_MAX_CONNECTION, h2ConPool.getMaxConnections()));
			}
			// Must be assigned before resolveStoreState, which calls through it.
			storeManager = new H2PersistenceStoreManager(new DefaultPersistenceModel());
			// Creates or alters tables to match the model before any ops object exists.
			resolveStoreState();
		} catch (SchemaGenerationException | SQLException | RuntimeException e) {
			// On a schema, SQL or runtime failure the pool is closed and the cause rethrown
			// wrapped. The ops fields, initialized and disposed keep their earlier values.
			LOGGER.error("Failed to initialize persistence store:{}", e.getMessage());
			if (h2ConPool != null) {
				h2ConPool.dispose();
			}
			throw new PersistenceServiceException(e);
		}

		// Reached only after resolveStoreState succeeded. Every ops object is given the same pool,
		// so they all share its connections.
		localSettingsOps = new SettingsOps(h2ConPool);
		replicatingSettingsOps = new ReplicatingSettingsOps(h2ConPool);
		localUserOps = new UserOps(h2ConPool);
		replicatingUserOps = new ReplicatingUserOps(h2ConPool);
		localWorkspaceOps = new WorkspaceOps(h2ConPool);
		replicatingWorkspaceOps = new ReplicatingWorkspaceOps(h2ConPool);
		localUserGroupOps = new UserGroupOps(h2ConPool);
		replicatingUserGroupOps = new ReplicatingUserGroupOps(h2ConPool);
		localDataSourceOps = new DatasourceOps(h2ConPool);
		replicatingDataSourceOps = new ReplicatingDatasourceOps(h2ConPool);
		localAccessPolicyOps = new AccessPolicyOps(h2ConPool);
		replicatingAccessPolicyOps = new ReplicatingAccessRoleOps(h2ConPool);
		localSignalOps = new SignalOps(h2ConPool);
		replicatingSignalOps = new ReplicatingSignalOps(h2ConPool);
		localRestSourceOps = new RestSourceOps(h2ConPool);
		replicatingRestSourceOps = new ReplicatingRestSourceOps(h2ConPool);
		localUiWidgetOps = new UIWidgetOps(h2ConPool);
		replicatingUiWidgetOps = new ReplicatingUIWidgetOps(h2ConPool);
		localAuditOps = new AuditOps(h2ConPool);
		replicatingAuditOps = new ReplicatingAuditOps(h2ConPool);
		localDataClassificationOps = new DataClassificationOps(h2ConPool);
		replicatingDataClassificationOps = new ReplicatingDataClassificationOps(h2ConPool);
		localRedactionPolicyOps = new RedactionPolicyOps(h2ConPool);
		replicatingRedactionPolicyOps = new ReplicatingRedactionRoleOps(h2ConPool);

		// Set after every ops field is assigned, so a thread that reads true through this volatile
		// write also sees those assignments.
		initialized = true;
		// Reset so that a service disposed earlier no longer reports itself disposed after a new
		// init.
		disposed = false;
		LOGGER.info("H2 persistence service initialized; clustered:{}", clustered);
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Closes every pooled connection; H2 closes the database file with the last one.
	 */
	@Override
	public synchronized void dispose() throws Exception {
		LOGGER.info("Disposing H2 persistence service");
		// Null only when init never got as far as creating the pool.
		if (h2ConPool != null) {
			h2ConPool.dispose();
		}
		// Both flags change even when there was no pool to close.
		disposed = true;
		initialized = false;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void resolveStoreState() throws SchemaGenerationException, SQLException {
		// Uses the pool and store manager that init assigned; init calls this itself, and it can
		// be called again afterwards to re-check the tables against the model.
		storeManager.resolveState(h2ConPool);
	}

	/**
	 * True once the admin user or the app settings row exists.
	 */
	@Override
	public boolean isStoreInitialized() throws PersistenceException {
		// The || short-circuits, so the settings query runs only when no user row has the id
		// admin. Either row is enough, so a store whose admin user was removed still counts as
		// initialized while the settings row exists.
		return count(SQL_COUNT_USER, ADMIN_USER_ID) > 0
				|| count(SQL_COUNT_SETTINGS, AppSettings.APP_SETTINGS_KEY) > 0;
	}

	private long count(String sql, String arg) throws PersistenceException {
		// Borrows a pool connection for the one query and returns it when try-with-resources
		// closes it; any SQLException from the connection, statement or result is wrapped in
		// PersistenceException.
		try (Connection con = h2ConPool.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, arg);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Reads the clustered flag from the running server.
	 */
	@Override
	public void refreshClusteredMode() {
		// Only this method changes clustered after construction; every plain getter switches
		// between local and replicating ops from its next call on.
		this.clustered = Cyderel.getRuntime().isClustered();
		LOGGER.info("Persistence service clustered mode:{}", clustered);
	}

	@Override
	public void printStoreState() throws SQLException {
		// Lists the relations as the database currently holds them, read through the store
		// manager.
		for (RelationDefinition def : storeManager.getAllExistingDBRelationDefinition()) {
			LOGGER.info("Store relation: {}", def);
		}
	}

	@Override
	public SettingsOps settingsOps() {
		// Example: with clustered true this returns replicatingSettingsOps, and with false
		// localSettingsOps; before init both are null, and each plain getter below follows the
		// same rule.
		return clustered ? replicatingSettingsOps : localSettingsOps;
	}

	@Override
	public SettingsOps localSettingsOps() {
		return localSettingsOps;
	}

	@Override
	public ReplicatingSettingsOps replicatingSettingsOps() {
		return replicatingSettingsOps;
	}

	@Override
	public UserOps userOps() {
		return clustered ? replicatingUserOps : localUserOps;
	}

	@Override
	public UserOps localUserOps() {
		return localUserOps;
	}

	@Override
	public ReplicatingUserOps replicatingUserOps() {
		return replicatingUserOps;
	}

	@Override
	public WorkspaceOps workspaceOps() {
		return clustered ? replicatingWorkspaceOps : localWorkspaceOps;
	}

	@Override
	public WorkspaceOps localWorkspaceOps() {
		return localWorkspaceOps;
	}

	@Override
	public ReplicatingWorkspaceOps replicatingWorkspaceOps() {
		return replicatingWorkspaceOps;
	}

	@Override
	public UserGroupOps userGroupOps() {
		return clustered ? replicatingUserGroupOps : localUserGroupOps;
	}

	@Override
	public UserGroupOps localUserGroupOps() {
		return localUserGroupOps;
	}

	@Override
	public ReplicatingUserGroupOps replicatingUserGroupOps() {
		return replicatingUserGroupOps;
	}

	@Override
	public DatasourceOps dataSourceOps() {
		return clustered ? replicatingDataSourceOps : localDataSourceOps;
	}

	@Override
	public DatasourceOps localDataSourceOps() {
		return localDataSourceOps;
	}

	@Override
	public ReplicatingDatasourceOps replicatingDataSourceOps() {
		return replicatingDataSourceOps;
	}

	@Override
	public AccessPolicyOps accessPolicyOps() {
		return clustered ? replicatingAccessPolicyOps : localAccessPolicyOps;
	}

	@Override
	public AccessPolicyOps localAccessPolicyOps() {
		return localAccessPolicyOps;
	}

	@Override
	public ReplicatingAccessRoleOps replicatingAccessPolicyOps() {
		return replicatingAccessPolicyOps;
	}

	@Override
	public SignalOps signalOps() {
		return clustered ? replicatingSignalOps : localSignalOps;
	}

	@Override
	public SignalOps localSignalOps() {
		return localSignalOps;
	}

	@Override
	public ReplicatingSignalOps replicatingSignalOps() {
		return replicatingSignalOps;
	}

	@Override
	public RestSourceOps restSourceOps() {
		return clustered ? replicatingRestSourceOps : localRestSourceOps;
	}

	@Override
	public RestSourceOps localRestSourceOps() {
		return localRestSourceOps;
	}

	@Override
	public ReplicatingRestSourceOps replicatingRestSourceOps() {
		return replicatingRestSourceOps;
	}

	@Override
	public UIWidgetOps uiWidgetOps() {
		return clustered ? replicatingUiWidgetOps : localUiWidgetOps;
	}

	@Override
	public UIWidgetOps localUiWidgetOps() {
		return localUiWidgetOps;
	}

	@Override
	public ReplicatingUIWidgetOps replicatingUiWidgetOps() {
		return replicatingUiWidgetOps;
	}

	@Override
	public AuditOps auditOps() {
		return clustered ? replicatingAuditOps : localAuditOps;
	}

	@Override
	public AuditOps localAuditOps() {
		return localAuditOps;
	}

	@Override
	public ReplicatingAuditOps replicatingAuditOps() {
		return replicatingAuditOps;
	}

	@Override
	public DataClassificationOps dataClassificationOps() {
		return clustered ? replicatingDataClassificationOps : localDataClassificationOps;
	}

	@Override
	public DataClassificationOps localDataClassificationOps() {
		return localDataClassificationOps;
	}

	@Override
	public ReplicatingDataClassificationOps replicatingDataClassificationOps() {
		return replicatingDataClassificationOps;
	}

	@Override
	public RedactionPolicyOps redactionPolicyOps() {
		return clustered ? replicatingRedactionPolicyOps : localRedactionPolicyOps;
	}

	@Override
	public RedactionPolicyOps localRedactionPolicyOps() {
		return localRedactionPolicyOps;
	}

	@Override
	public ReplicatingRedactionRoleOps replicatingRedactionPolicyOps() {
		return replicatingRedactionPolicyOps;
	}

}
