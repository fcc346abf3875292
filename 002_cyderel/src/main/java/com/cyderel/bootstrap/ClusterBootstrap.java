/*
 * Extends the base startup sequence for clustered nodes. After the inherited steps build the
 * runtime, it obtains a cluster manager from Ranger.boostrap and attaches it to that runtime.
 * Setup failures from the cluster layer are logged and rethrown as StartupException. Once Cyderel
 * has marked the runtime ready, postProcess switches the already-loaded persistence service into
 * clustered mode.
 */
package com.cyderel.bootstrap;

import com.cyderel.cluster.ClusterNodeProvider;
import com.cyderel.cluster.ClusterNodeSetupException;
import com.cyderel.cluster.Ranger;
import com.cyderel.common.Terminal;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.GlobalThreadpool;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.NetworkUtil;
import com.cyderel.entity.user.UserGroup;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.PersistenceServiceFactory;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterBootstrap extends BaseBootstrap {

private static final Logger LOGGER = LoggerFactory.getLogger(ClusterBootstrap.class);
private static int COUNTER = 1;

public ServerRuntime bootstrap(Environment environment,Terminal terminal, String[] args) throws StartupException {
try {
    // By the time the cluster manager is set up, the base sequence has already loaded
    // configuration and the non-clustered persistence service.
    ServerRuntime runtime = super.bootstrap(environment,terminal, args);
    runtime.setRanger(instantiateClusterManager());
    return runtime;
} catch(StartupException e) {
 throw e;
} catch(Throwable t) {
    // Only the message is logged here, not the stack trace; the cause travels inside the
    // StartupException.
    LOGGER.error("Exception caught during startup:{}", t.getLocalizedMessage());
    throw new StartupException(t);
}
}

private Ranger instantiateClusterManager() throws StartupException {
   try {
     // Setup errors of the clustered node become StartupException; any other Throwable from here
     // reaches the catch-all in bootstrap.
     return Ranger.boostrap();
   } catch(ClusterNodeSetupException e) {
    LOGGER.error("Failed to setup clustered node:{}" ,e.getMessage());
    throw new StartupException(e);
   }
}

/**
 * Cyderel calls this only after bootstrap has returned and ready is set, so getRuntime already
 * succeeds during the switch.
 */
public void postProcess() throws StartupException {
LOGGER.info("Executing bootstrap 'postProcess' hook");

super.postProcess();
// Runs after Cyderel sets ready, when the base sequence has already loaded the persistence service
// in non-clustered mode.
PersistenceServiceFactory.getPersistenceService().refreshClusteredMode();
}

private void deployDataGenerator() {
LOGGER.info("Deploying data generator");
    GlobalThreadpool.instance().schedule(new Runnable() {
public void run() {
  try {
      UserGroup ug = UserGroup.builder()
          .name(getName()+(COUNTER++))
          .creator(new UserRef("1111", "ClusterBootstrap"))
          .members(CollectionUtil.set(new UserRef("112233","member")))
          .build();

        try { 
        boolean success = PersistenceServiceFactory.getPersistenceService().userGroupOps().insert(ug);
        if(success) LOGGER.info("Persisted usergroup:{}",ug);
        else LOGGER.info("Failed to persist usergroup:{}",ug);
    } catch(Exception e) {
        LOGGER.error("Error:", e);
    }

    List<UserGroup> groups = PersistenceServiceFactory.getPersistenceService().userGroupOps().fetchAllUserGroups();
    if(!CollectionUtil.isNullOrEmpty(groups)) {
        List<String> groupIds = groups.stream().map(v -> v.getId()).collect(Collectors.toList());
       LOGGER.info("UserGroups:{}" , groupIds);
    } else {
        LOGGER.info("No UserGroups found");
    }
    
  }catch(Exception e) {
      LOGGER.error("Exception while persisting user group", e);
  }
}
}, 10L, 15L ,TimeUnit.SECONDS); 
}

private String getName() {
 try {
     return NetworkUtil.getHostName() + Configuration.instance().getInt(ConfigKeys.CLUSTER_TRANSPORT_PORT , ClusterNodeProvider.TRANSPORT_PORT);
 } catch (UnknownHostException e) {
     e.printStackTrace();
     return null;
 }
}

}
