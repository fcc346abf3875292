/*
 * Reads configuration values from JVM system properties and environment variables, falls back to a
 * caller's default, and can write system properties. Every read goes through
 * executePrivilegedAction, which calls System.getProperty or System.getenv directly when no
 * security manager is installed and inside AccessController.doPrivileged otherwise. A
 * SecurityException is logged and turned into null, so callers fall through to their defaults.
 * getProperty layers the two sources, and the typed getters, getTempDir and operatingSystem all
 * resolve through it.
 */
package com.cyderel.common.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemUtil.class);

	public static String getJvmSystemProperty(String key) {
		return getJvmSystemProperty(key, null);
	}

	/**
	 * The default is used only when the lookup yields null, so a property set to an empty string
	 * is returned as empty, unlike getProperty.
	 */
	public static final String getJvmSystemProperty(String key, String def) {
		Objects.requireNonNull(key, "key can not be null or empty");
		String value = executePrivilegedAction(key, System::getProperty);
		return value != null ? value : def;
	}

	public static final String getEnvVariable(String key) {
		return getEnvVariable(key, null);
	}

	public static final String getEnvVariable(String key, String def) {
		Objects.requireNonNull(key, "key can not be null or empty");
		String value = executePrivilegedAction(key, System::getenv);
		return value != null ? value : def;
	}

	/**
	 * This method picks property in order <br>
	 * 1. Get system property form JVM<br>
	 * 2. Get environment property if JVM does not have <br>
	 * 3. Return default value if not found above.
	 */
	public static final String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * This method picks property in order <br>
	 * 1. Get system property form JVM<br>
	 * 2. Get environment property if JVM does not have <br>
	 * 3. Return default value if not found above.
	 */
	public static final String getProperty(String key, String def) {
		// A JVM property that StringUtil.isBlank rejects lets the environment win: with -Dport=
		// and environment port=8080, the result is "8080".
		String val  =StringUtil.isBlank(getJvmSystemProperty(key)) ? getEnvVariable(key) : getJvmSystemProperty(key);
		return StringUtil.isBlank(val)  ? def : val;
	}
	
	public static final Integer getIntegerProperty(String key, Integer def) {
		String val  =getProperty(key);
		// def covers both a missing value and, passed to parseIntQuietly, a value it cannot parse.
		return StringUtil.isBlank(val) ? def : ObjectUtil.parseIntQuietly(val, def);
	}
	
	public static final Long getLongProperty(String key, Long def) {
		String val  =getProperty(key);
		return StringUtil.isBlank(val) ? def : ObjectUtil.parseLongQuietly(val, def);
	}
	
	public static void setSystemProperty(String key, String val) {
        if (key == null || val == null) {
            throw new NullPointerException("either key or value is null");
        }
        try {
            // The direct call is used without a security manager; with one, the write runs
            // privileged so this class's own permissions apply.
            if (System.getSecurityManager() == null) {
                System.setProperty(key, val);
            } else {
                AccessController.doPrivileged(new PrivilegedAction<String>() {
                    @Override
                    public String run() {
                        return System.setProperty(key, val);
                    }
                });
            }
        } catch (SecurityException e) {
            // The exception is logged and swallowed, so a caller cannot tell from the return that
            // the property was not stored.
            LOGGER.warn("Unable to store key-value pair {}, {} in system properties", key, val, e);
        }
    }

	private static String executePrivilegedAction(String key, Function<String, String> privilegedAction) {
		try {
			if (System.getSecurityManager() == null) {
				return privilegedAction.apply(key);
			} else {
				return AccessController.doPrivileged(new PrivilegedAction<String>() {
					@Override
					public String run() {
						return privilegedAction.apply(key);
					}
				});
			}
		} catch (SecurityException e) {
			LOGGER.warn("Unable to retrieve value for system property '{}'; returning default value", key, e);
			// Returning null rather than rethrowing lets the two-argument getters substitute their
			// default.
			return null;
		}
	}

	public static final String getTempDir() {
		// Because this goes through getProperty, an environment variable named java.io.tmpdir
		// supplies the value when the JVM property is blank.
		return getProperty("java.io.tmpdir");
	}

	public static final OperatingSystem operatingSystem() {
		// Checks run on the upper-cased name in this order and the first match wins, so "Mac OS X"
		// gives MAC. A name matching none, such as "SunOS", or an unset os.name gives null.
		String os = getProperty("os.name");
		if (os != null) {
			os = StringUtil.toUpper(os);
			if (os.contains("WINDOWS")) {
				return OperatingSystem.WINDOWS;
			}
			if (os.contains("LINUX")) {
				return OperatingSystem.LINUX;
			}
			if (os.contains("UNIX")) {
				return OperatingSystem.UNIX;
			}
			if (os.contains("MAC")) {
				return OperatingSystem.MAC;
			}
		}
		return null;
	}
}
