/*
 * Records one audited operation (connect, data query or disconnect) that a user ran against a
 * datasource, and is annotated for the audit relation. The full constructor stamps a new UUID and
 * the current epoch-millisecond time. The hand-written AuditBuilder collects the other fields and
 * passes them into that constructor, so every built record gets its own id and timestamp. The
 * no-arg constructor leaves auditId null and ctime at zero.
 */
package com.cyderel.entity;

import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@StoreJson
@Relation("audit")
public class Audit {
	public static final String COL_ID = "audit_id";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAIL = "FAIL";

	public enum Operation {
		CONNECT, // connect to something
		DATA_QUERY, // query on data
		DISCONNECT;// disconnect sth

	}

	@FlattenedField(COL_ID)
	private String auditId;
	private UserRef user;
	private String client;
	private String ip;
	@FlattenedField("op")
	private Operation op;
	private String datasourceId;
	private String traceId;
	private String opStatus;
	private long ctime;

	/**
	 * The parameter order puts ip before client, which differs from the field order. build passes
	 * its arguments in this same order.
	 */
	public Audit(UserRef user, String ip, String client, String datasourceId, Operation op, String status,
			String traceId) {
		super();
		this.auditId = UUIDGenerator.uuid();
		this.user = user;
		this.ip = ip;
		this.client = client;
		this.traceId = traceId;
		this.op = op;
		this.opStatus = status;
		this.datasourceId = datasourceId;
		this.ctime = DateTimeUtil.epochMillsNow();
	}

	public static AuditBuilder builder() {
		return new AuditBuilder();
	}

	@ToString
	public static class AuditBuilder {
		private UserRef user;
		private String ip;
		private String client;
		private String datasourceId;
		private Operation op;
		private String status;
		private String traceId;

		AuditBuilder() {
		}

		public Audit.AuditBuilder user(final UserRef user) {
			this.user = user;
			return this;
		}

		public Audit.AuditBuilder ip(final String ip) {
			this.ip = ip;
			return this;
		}

		public Audit.AuditBuilder client(final String client) {
			this.client = client;
			return this;
		}

		public Audit.AuditBuilder datasourceId(final String datasourceId) {
			this.datasourceId = datasourceId;
			return this;
		}

		public Audit.AuditBuilder op(final Operation op) {
			this.op = op;
			return this;
		}

		public Audit.AuditBuilder status(final String status) {
			this.status = status;
			return this;
		}

		public Audit.AuditBuilder traceId(final String traceId) {
			this.traceId = traceId;
			return this;
		}

		/**
		 * Each call creates a new Audit with a fresh id and time, so reusing one builder yields
		 * distinct records. Any field that was never set is passed as null.
		 */
		public Audit build() {
			return new Audit(this.user, this.ip, this.client, this.datasourceId, this.op, this.status, this.traceId);
		}
	}
}
