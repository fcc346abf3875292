/*
 * Records one login session: its token, user id, device, authorized role, active flag, creation
 * time and expiry time. Each field is mapped to a flattened column whose name comes from the
 * constants.
 */
package com.cyderel.entity.user;

import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.web.JWTUtil;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Relation("user_sessions")
public class UserSession {
	public static final String COL_SESSION_ID = "token";
	public static final String COL_USER_ID = "user_id";
	public static final String COL_AUTHORIZED_AS = "authorized_as";
	public static final String COL_ACTIVE = "active";
	public static final String COL_CTIME = "ctime";
	public static final String COL_TIME_TO_LIVE = "time_to_live";
	
	public static final String USER_DEVICE = "device";

	@FlattenedField(COL_SESSION_ID)
	private String token;

	@FlattenedField(COL_USER_ID)
	private String userId;

	@FlattenedField(USER_DEVICE)
	private String device;

	@FlattenedField(COL_AUTHORIZED_AS)
	private UserRole authorizedAs;

	@FlattenedField(COL_ACTIVE)
	private boolean active;

	@FlattenedField(COL_CTIME)
	private long ctime;

	@FlattenedField(COL_TIME_TO_LIVE)
	private long timeToLive;

	/**
	 * A built session is stamped with the current epoch milliseconds as ctime.
	 */
	@Builder
	public UserSession(String token, String userId, String device, UserRole authorizedAs, boolean active) {
		this.token = token;
		this.userId = userId;
		this.device = device;
		this.authorizedAs = authorizedAs;
		this.active = active;
		this.ctime = DateTimeUtil.epochMillsNow();
		// timeToLive is an absolute expiry instant, not a duration. For example, ctime 1,000,000
		// plus an EXPIRATION_TIME_MS of 3,600,000 gives 4,600,000. A session made with the no-arg
		// constructor keeps both values at 0.
		this.timeToLive = this.ctime + JWTUtil.EXPIRATION_TIME_MS;
	}
}
