/*
 * A settings value kept under the cluster_settings key. Lombok supplies the accessors and the
 * no-arg and two-arg constructors.
 */
package com.cyderel.entity;

import com.cyderel.cluster.transport.Endpoint;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Holds cluster settings such as term and voted For.
 *
 */

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ClusterSettings implements Settings.SettingsValue {

	private static final long serialVersionUID = -2345456196656487377L;
	public static final String CLUSTER_SETTINGS_KEY = "cluster_settings";
	private int currentTerm;
	private Endpoint votedFor;

	/**
	 * Records a term with no vote yet, leaving votedFor null.
	 */
	public ClusterSettings(int currentTerm) {
		this(currentTerm, null);
	}

	@Override
	public String key() {
		return CLUSTER_SETTINGS_KEY;
	}

}
