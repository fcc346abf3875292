/*
 * Seeds the persistence store. initialize writes the admin user and the initial application
 * settings, but only when the persistence service reports the store as not yet initialized.
 * generateTestData separately inserts sample users, two datasources, user groups, access policies
 * and a REST source, with later records pointing at ids and refs of earlier ones. Both go through
 * PersistenceServiceFactory, so the persistence service must already be loaded, and the static
 * password setting needs configuration loaded before the class is first used.
 */
package com.cyderel.bootstrap;

import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.AppSettings;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.Settings;
import com.cyderel.entity.datasource.ConnectionSettings;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.datasource.DriverConfiguration;
import com.cyderel.entity.policy.AccessPolicy;
import com.cyderel.entity.policy.DataSensitivity;
import com.cyderel.entity.policy.FixedPermissionModel;
import com.cyderel.entity.policy.Permission;
import com.cyderel.entity.policy.PermissionType;
import com.cyderel.entity.policy.RegexPermissionModel;
import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserGroup;
import com.cyderel.entity.user.UserGroupRef;
import com.cyderel.entity.user.UserRef;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.query.DatasourceProduct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatastoreStateInitializer {

 private static final Logger LOGGER =LoggerFactory.getLogger(DatastoreStateInitializer.class);

private static final String ADMIN_USER = "admin"; 
/**
 * Read once, when the class initializes, with a built-in default when the setting is absent; later
 * configuration changes do not affect it.
 */
private static final String ADMIN_PASWD = Configuration.instance().getString("security.auth.admin-password", "cyderel");

public static void initialize() throws PersistenceException {
 // This check lets initialize run on every startup: when the store already reports initialized,
 // nothing is written.
 boolean isInitialized = PersistenceServiceFactory.getPersistenceService().isStoreInitialized();

 if(isInitialized) {LOGGER.info("Skipping Store initialization"); return;}

// userId and name are both ADMIN_USER. The stored secret is the sha512Hex digest of the password
// setting.
User user = User.builder().name(ADMIN_USER).email("admin@acme.example").userId(ADMIN_USER)
  .realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

  // Every write in this class uses the persistence service's local* ops accessors.
  PersistenceServiceFactory.getPersistenceService().localUserOps().insert(user);
  LOGGER.info("Saved superAdmin:{}" , user);

// The settings hold a one-element user set with this admin, plus the set returned by
// DataSensitivity.valueSet().
AppSettings settings = new AppSettings(CollectionUtil.set(new UserRef(user)), DataSensitivity.valueSet());
PersistenceServiceFactory.getPersistenceService().localSettingsOps().save(new Settings(settings));

LOGGER.info("Saved operational settings:{}", settings);
}


/**
 * Unlike initialize, this does no initialized check, so calling it twice repeats every insert
 * attempt; how duplicates are handled is left to the persistence ops.
 */
public static final void generateTestData() throws PersistenceException {
LOGGER.info("Inserting Test data");

// Each sample user gets the same secret as the admin: the sha512Hex digest of the admin password
// setting.
User user1 = User.builder().name("Alex Developer").userId("alex.dev@acme.example").email("alex.dev@acme.example")
.realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

PersistenceServiceFactory.getPersistenceService().localUserOps().insert(user1);
LOGGER.info("Inserted user:{}", user1);

User user2 = User.builder().name("Alex Admin").userId("alex.admin@acme.example").email("alex.admin@acme.example")
.realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

PersistenceServiceFactory.getPersistenceService().localUserOps().insert(user2);
LOGGER.info("Inserted user:{}", user2);

User user3 = User.builder().name("Sam Developer").userId("sam@acme.example").email("sam@acme.example")
.realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

PersistenceServiceFactory.getPersistenceService().localUserOps().insert(user3);
LOGGER.info("Inserted user:{}", user3);

User user4 = User.builder().name("Robin Developer").userId("robin.dev@acme.example").email("robin.dev@acme.example")
.realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

PersistenceServiceFactory.getPersistenceService().localUserOps().insert(user4);
LOGGER.info("Inserted user:{}", user4);

User user5 = User.builder().name("Robin Admin").userId("robin.admin@acme.example").email("robin.admin@acme.example")
.realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

PersistenceServiceFactory.getPersistenceService().localUserOps().insert(user5);
LOGGER.info("Inserted user:{}", user5);

// users
for(int i = 1; i <= 50;i++) {
    User u = User.builder().name("User"+i)
    .userId("user"+i+"@acme.example").email("user"+i+"@acme.example")
    .realm(UserRealm.Type.NATIVE).active(true).secret(StringUtil.sha512Hex(ADMIN_PASWD)).build();

PersistenceServiceFactory.getPersistenceService().localUserOps().insert(u);
LOGGER.info("Inserted user:{}", u); 
}

// inserting datasources
Datasource ds = Datasource.builder().name("MySQL Dev").connnectionString("jdbc:mysql://203.0.113.10:3306/")
    .unrestrictedAccess(true)
.product(DatasourceProduct.MYSQL).driverSettings(new DriverConfiguration("8.0.25","com.mysql.cj.jdbc.Driver"))
.credential(new Credential("root", "<DB_PASSWORD>").encryptedSecret())
.unrestrictedAccess(true)
.connectionSettings(new ConnectionSettings()).build();

PersistenceServiceFactory.getPersistenceService().localDataSourceOps().insert(ds);
LOGGER.info("Inserted datasoruce:{}", ds);

ds = Datasource.builder().name("MySQL Prod").connnectionString("jdbc:mysql://203.0.113.10:3306/")
    .unrestrictedAccess(true)
.product(DatasourceProduct.MYSQL).driverSettings(new DriverConfiguration("8.0.25","com.mysql.cj.jdbc.Driver"))
.credential(new Credential("root", "<DB_PASSWORD>").encryptedSecret())
.connectionSettings(new ConnectionSettings()).build();

PersistenceServiceFactory.getPersistenceService().localDataSourceOps().insert(ds);
LOGGER.info("Inserted datasoruce:{}", ds);

// user2 creates each of the three groups; this first group and the second have the same two
// members.
UserGroup group = UserGroup.builder().name("Prod Support").creator(user2.userRef())
.members(CollectionUtil.set(new UserRef[]{user1.userRef() , user2.userRef()}))
.build();

PersistenceServiceFactory.getPersistenceService().localUserGroupOps().insert(group);
LOGGER.info("Inserted usergroup:{}" , group);

group = UserGroup.builder().name("Developers").creator(user2.userRef())
.members(CollectionUtil.set(new UserRef[]{user1.userRef(),user2.userRef()}))
.build();

PersistenceServiceFactory.getPersistenceService().localUserGroupOps().insert(group);
LOGGER.info("Inserted usergroup:{}" , group);

// group is reassigned again, so from here on it refers to this last group, and every policy below
// gets only this group's ref.
group = UserGroup.builder().name("Leads").creator(user2.userRef())
.members(CollectionUtil.set(new UserRef[]{user1.userRef() , user3.userRef()}))
.build();

PersistenceServiceFactory.getPersistenceService().localUserGroupOps().insert(group);
LOGGER.info("Inserted usergroup:{}" , group);

// insert roles
AccessPolicy policy = AccessPolicy.builder().name("tech-leads-fixed-mysql-prod")
.datasourceId(ds.getId()).schema("cyderel").type(PermissionType.FIXED)
.permissions(CollectionUtil.set(
  new Permission[] {
    FixedPermissionModel.builder().dataset("employee")
    .columnExclusion(CollectionUtil.set("salary"))
    .rowPredicates(CollectionUtil.set("col1='India'","col2>1000"))
    .build()
  }))
  .groups(CollectionUtil.set(group.userGroupRef()))
  .users(CollectionUtil.set(user1.userRef(),user2.userRef(),user3.userRef(),user4.userRef()))
  .createdBy(user1.userRef())
  .lastModified(DateTimeUtil.epochMillsNow())
  .build();

PersistenceServiceFactory.getPersistenceService().localAccessPolicyOps().insert(policy);
LOGGER.info("Inserted access role: {}" , policy);

// The two REGEX policies share the same dataset pattern and column set and differ only in name and
// creator.
policy = AccessPolicy.builder().name("dev-leads-regex-mysql-prod")
.datasourceId(ds.getId()).schema("cyderel").type(PermissionType.REGEX)
.permissions(CollectionUtil.set(
  new Permission[] {
    RegexPermissionModel.builder().dataset("edp_*")
    .onlyTheseColumns(CollectionUtil.set("_ids")).build()
  }))
  .createdBy(user2.userRef())
  .users(CollectionUtil.set(user1.userRef(),user2.userRef(),user3.userRef(),user4.userRef()))
  .groups(CollectionUtil.set(group.userGroupRef()))
  .lastModified(DateTimeUtil.epochMillsNow())
  .build();

PersistenceServiceFactory.getPersistenceService().localAccessPolicyOps().insert(policy);
LOGGER.info("Inserted access role: {}" , policy);

policy = AccessPolicy.builder().name("manager-leads-regex-mysql-prod")
.datasourceId(ds.getId()).schema("cyderel").type(PermissionType.REGEX)
.permissions(CollectionUtil.set(
  new Permission[] {
    RegexPermissionModel.builder().dataset("edp_*")
    .onlyTheseColumns(CollectionUtil.set("_ids")).build()
  }))
  .groups(CollectionUtil.set(group.userGroupRef()))
  .users(CollectionUtil.set(user1.userRef(),user2.userRef(),user3.userRef(),user4.userRef()))
  .createdBy(user1.userRef())
  .lastModified(DateTimeUtil.epochMillsNow())
  .build();

PersistenceServiceFactory.getPersistenceService().localAccessPolicyOps().insert(policy);
LOGGER.info("Inserted access role: {}" , policy);

// The query carries a ${age} placeholder, and the single Param declared for it is named age with
// type INT.
RestSource rs1 = RestSource.builder().name("TestRestSource1").createdBy(user1.userRef()).datasourceId(ds.getId())
.schema("cyderel").query("select * from employee where age > ${age}")
.params(CollectionUtil.list(
    new RestSource.Param("age", RestSource.Param.Type.INT, null, true, null)
))
.build();

PersistenceServiceFactory.getPersistenceService().localRestSourceOps().insert(rs1);
LOGGER.info("Inserted RestSource: {}", rs1);
}

}
