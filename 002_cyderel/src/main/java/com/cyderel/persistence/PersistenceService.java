package com.cyderel.persistence;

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

import java.sql.SQLException;

/**
 * 
 * Responsible for handling all Support Operations on the database
 *
 * @param <T>
 */
public interface PersistenceService<T extends PersistenceStoreManager> {

	/**
	 * 
	 * Bootstrap the store state
	 * 
	 * @throws PersistenceServiceException
	 */
	public void init() throws PersistenceServiceException;

	/**
	 * 
	 * @return true is the persistence store is bootstrapped properly
	 */
	public boolean isInitialized();

	/**
	 * 
	 * disposing of the service will close all connections to the store
	 * 
	 * @throws Exception
	 */
	public void dispose() throws Exception;

	/**
	 * 
	 * @return true if this service is disposed
	 */
	public boolean isDisposed();

	/**
	 * 
	 * Refreshes the state of the store
	 * 
	 * @throws SchemaGenerationException
	 * @throws SQLException
	 */
	public void resolveStoreState() throws SchemaGenerationException, SQLException;

	/**
	 * 
	 * @return true if the store is properly initialized
	 * 
	 **/
	public boolean isStoreInitialized() throws PersistenceException;

	/**
	 * 
	 * Refreshes the cluster mode
	 * 
	 **/
	public void refreshClusteredMode();

	/**
	 * 
	 * Shows the current state of the store
	 * 
	 * @throws SQLException
	 * 
	 **/
	public void printStoreState() throws SQLException;

	/**
	 * 
	 * @return Instance of SettingsOps
	 */

	public SettingsOps settingsOps();

	/**
	 * 
	 * @return Instance of localSettingsOps
	 */
	public SettingsOps localSettingsOps();

	/**
	 * 
	 * @return Instance of replicatingSettingsOps
	 */
	public ReplicatingSettingsOps replicatingSettingsOps();

	/**
	 * 
	 * @return Instance of UserOps
	 */
	public UserOps userOps();

	/**
	 * 
	 * @return Instance of localUserOps
	 */
	public UserOps localUserOps();

	/**
	 * 
	 * @return Instance of replicatingUserOps
	 */
	public ReplicatingUserOps replicatingUserOps();

	/**
	 * 
	 * @return Instance of WorkspaceOps
	 */
	public WorkspaceOps workspaceOps();

	/**
	 * 
	 * @return Instance of localWorkspaceOps
	 */
	public WorkspaceOps localWorkspaceOps();

	/**
	 * 
	 * @return Instance of replicatingWorkspaceOps
	 */
	public ReplicatingWorkspaceOps replicatingWorkspaceOps();

	/**
	 * 
	 * @return Instance of UserGroupOps
	 */
	public UserGroupOps userGroupOps();

	/**
	 * 
	 * @return Instance of localUserGroupOps
	 */
	public UserGroupOps localUserGroupOps();

	/**
	 * 
	 * @return Instance of replicatingUserGroupOps
	 */
	public ReplicatingUserGroupOps replicatingUserGroupOps();

	/**
	 * 
	 * @return Instance of DatasourceOps
	 */
	public DatasourceOps dataSourceOps();

	/**
	 * 
	 * @return Instance of localDataSourceOps
	 */
	public DatasourceOps localDataSourceOps();

	/**
	 * 
	 * @return Instance of replicatingDataSourceOps
	 */
	public ReplicatingDatasourceOps replicatingDataSourceOps();

	/**
	 * 
	 * @return Instance of accessPolicyOps
	 */
	public AccessPolicyOps accessPolicyOps();

	/**
	 * 
	 * @return Instance of localAccessPolicyOps
	 */
	public AccessPolicyOps localAccessPolicyOps();

	/**
	 * 
	 * @return Instance of replicatingAccessPolicyOps
	 */
	public ReplicatingAccessRoleOps replicatingAccessPolicyOps();

	/**
	 * 
	 * @return Instance of signalOps
	 */
	public SignalOps signalOps();

	/**
	 * 
	 * @return Instance of localSignalOps
	 */
	public SignalOps localSignalOps();

	/**
	 * 
	 * @return Instance of replicatingSignalOps
	 */
	public ReplicatingSignalOps replicatingSignalOps();

	/**
	 * 
	 * @return Instance of restSourceOps
	 */
	public RestSourceOps restSourceOps();

	/**
	 * 
	 * @return Instance of localRestSourceOps
	 */
	public RestSourceOps localRestSourceOps();

	/**
	 * 
	 * @return Instance of replicatingRestSourceOps
	 */
	public ReplicatingRestSourceOps replicatingRestSourceOps();

	/**
	 * 
	 * @return Instance of uiWidgetOps
	 */
	public UIWidgetOps uiWidgetOps();

	/**
	 * 
	 * @return Instance of localUiWidgetOps
	 */
	public UIWidgetOps localUiWidgetOps();

	/**
	 * 
	 * @return Instance of replicatingUiWidgetOps
	 */
	public ReplicatingUIWidgetOps replicatingUiWidgetOps();

	/**
	 * 
	 * @return Instance of AuditOps
	 */
	public AuditOps auditOps();

	/**
	 * 
	 * @return Instance of localAuditOps
	 */
	public AuditOps localAuditOps();

	/**
	 * 
	 * @return Instance of replicatingAuditOps
	 */
	public ReplicatingAuditOps replicatingAuditOps();

	/**
	 * 
	 * @return Instance of DataClassificationOps
	 */
	public DataClassificationOps dataClassificationOps();

	/**
	 * 
	 * @return Instance of localDataClassificationOps
	 */
	public DataClassificationOps localDataClassificationOps();

	/**
	 * 
	 * @return Instance of replicatingDataClassificationOps
	 */
	public ReplicatingDataClassificationOps replicatingDataClassificationOps();

	/**
	 * 
	 * @return Instance of RedactionPolicyOps
	 */
	public RedactionPolicyOps redactionPolicyOps();

	/**
	 * 
	 * @return Instance of localRedactionPolicyOps
	 */
	public RedactionPolicyOps localRedactionPolicyOps();

	/**
	 * 
	 * @return Instance of replicatingRedactionPolicyOps
	 */
	public ReplicatingRedactionRoleOps replicatingRedactionPolicyOps();

}
