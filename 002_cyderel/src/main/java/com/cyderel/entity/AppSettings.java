/*
 * An application-wide settings value, kept under the app_settings key, that holds the set of admin
 * users and the data sensitivity levels. Lombok generates the accessors, equals/hashCode and both
 * constructors.
 */
package com.cyderel.entity;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.policy.DataSensitivity;
import com.cyderel.entity.user.UserRef;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppSettings implements Settings.SettingsValue {
	private static final long serialVersionUID = 4877034595487922010L;
	public static final String APP_SETTINGS_KEY = "app_settings";

	private Set<UserRef> admins;
	private Set<DataSensitivity> sensitivityLevels;

	@Override
	public String key() {
		return APP_SETTINGS_KEY;
	}

	/**
	 * Scans the admins in turn and compares each id with userId through StringUtil.safeEquals. It
	 * returns true on the first match, and false when the set is null or empty.
	 */
	public boolean isAdmin(String userId) {
		if (!CollectionUtil.isNullOrEmpty(admins))
			for (UserRef ur : admins) {
				if (StringUtil.safeEquals(ur.getId(), userId)) {
					return true;
				}
			}
		return false;
	}

}
