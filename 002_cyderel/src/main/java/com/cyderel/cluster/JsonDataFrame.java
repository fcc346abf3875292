/*
 * Data frame whose default toJson delegates to ObjectUtil.toJson on itself.
 */
package com.cyderel.cluster;

import com.cyderel.common.util.ObjectUtil;

public interface JsonDataFrame extends DataFrame {
	default public String toJson() {
		return ObjectUtil.toJson(this);
	}
}
