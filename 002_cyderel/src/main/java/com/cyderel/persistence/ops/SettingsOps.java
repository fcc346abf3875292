/*
 * Stores and reads Settings rows keyed by settings_key through the H2Ops helpers. It also offers
 * typed getters that cast the stored value of the app and cluster settings entries to their own
 * classes.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.entity.AppSettings;
import com.cyderel.entity.ClusterSettings;
import com.cyderel.entity.Settings;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsOps extends H2Ops {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsOps.class);

    public SettingsOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

    public boolean save(Settings settings) throws PersistenceException {

    	LOGGER.info("Saving settings: {}", settings);

		return super.insert(settings);
    }


    public boolean update(Settings settings) throws PersistenceException {

    	LOGGER.info("Updating settings:{}", settings);

    	int count = super.update(Settings.class, settings, WhereClause.where("settings_key").eq(settings.getKey()));
    	// True only when exactly one row has that key.
    	return count == 1;
    }


    public AppSettings getAppSettings() throws PersistenceException {
    	// Unlike getClusterSettings, an empty result makes get(0) throw instead of returning null.
    	Settings s = query(Settings.class, WhereClause.where("settings_key").eq(AppSettings.APP_SETTINGS_KEY)).get(0);
    	// The stored value must be an AppSettings instance or the cast throws ClassCastException.
    	return (AppSettings) s.getValue();
    }

    public ClusterSettings getClusterSettings() throws PersistenceException {
    	List<Settings> settings = query(Settings.class, WhereClause.where("settings_key").eq(ClusterSettings.CLUSTER_SETTINGS_KEY));
    	// A null or empty result means no cluster settings row exists, and callers get null.
    	if(CollectionUtil.isNullOrEmpty(settings)){
    		return null;
    	}
    	return (ClusterSettings) settings.get(0).getValue();
    }

}
