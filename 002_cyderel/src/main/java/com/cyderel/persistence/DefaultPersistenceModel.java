package com.cyderel.persistence;

import com.cyderel.persistence.PersistenceModel.DataTypeBuilder;
import com.cyderel.persistence.RelationDefinition.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every table of the store. Columns are the entities' @FlattenedField names plus json for
 * @StoreJson entities, and the columns the ops' where clauses name; signal and email_details
 * follow SignalOps' own SQL. Epoch millis are
 * INTEGER (BIGINT). Primary keys are not null; every other column is nullable. Tables in the store
 * but missing here are dropped by H2PersistenceStoreManager.
 */
public class DefaultPersistenceModel implements PersistenceModel {

	private static final int ID = 64;
	private static final int USER_ID = 256;
	private static final int NAME = 256;
	private static final int ENUM = 32;
	private static final int TOKEN = 4096;
	private static final int TEXT = 1048576;

	@Override
	public List<RelationDefinition> getAllRelationDefinitions() {
		List<RelationDefinition> defs = new ArrayList<>();

		defs.add(relation("users",
				key("user_id", USER_ID),
				chars("name", NAME),
				chars("email", NAME),
				chars("realm", ENUM),
				bool("active"),
				chars("secret", NAME)));

		defs.add(relation("user_sessions",
				key("token", TOKEN),
				chars("user_id", USER_ID),
				chars("device", TOKEN),
				chars("authorized_as", ENUM),
				bool("active"),
				integer("ctime"),
				integer("time_to_live")));

		defs.add(relation("usergroups",
				key("group_id", ID),
				chars("name", NAME),
				bool("active"),
				json()));

		defs.add(relation("datasources",
				key("datasource_id", ID),
				json()));

		defs.add(relation("access_policies",
				key("policy_id", ID),
				chars("name", NAME),
				json()));

		defs.add(relation("redaction_policies",
				key("policy_id", ID),
				chars("name", NAME),
				json()));

		defs.add(relation("data_classification",
				key("classification_id", ID),
				chars("datasource_id", ID),
				chars("schema", NAME),
				json()));

		defs.add(relation("audit",
				key("audit_id", ID),
				chars("op", ENUM),
				// queried by AuditOps.getAuditByUserId; no field writes it
				chars("user_id", USER_ID),
				json()));

		defs.add(relation("ui_widget",
				key("widget_id", ID),
				chars("datasourceId", ID),
				chars("schema", NAME),
				chars("name", NAME),
				chars("query", TEXT),
				json()));

		defs.add(relation("query_execution_trace",
				key("trace_id", ID),
				chars("user_id", USER_ID),
				chars("query", TEXT),
				chars("datasourceName", NAME),
				json()));

		defs.add(relation("settings",
				key("settings_key", ID),
				json()));

		defs.add(relation("restsources",
				key("restsource_id", ID),
				json()));

		defs.add(relation("bookmarks",
				key("bookmark_id", ID),
				chars("user_id", USER_ID),
				json()));

		// SignalOps: "update signal set actions = ?, modify_time = ? where id = ?"; actions is a
		// String[] of TYPE:id entries. Signal is @StoreJson with id as its column.
		defs.add(relation("signal",
				key("id", ID),
				object("actions"),
				integer("modify_time"),
				json()));

		// SignalOps reads select * by position, so the column order is the order of its insert.
		defs.add(relation("email_details",
				key("id", ID),
				chars("category", ENUM),
				chars("from_email", NAME),
				chars("from_name", NAME),
				chars("subject", TOKEN),
				chars("body", TEXT),
				chars("content_type", NAME),
				object("recipient_emails"),
				object("recipient_user_ids"),
				chars("template_name", NAME),
				object("template_substitution_tags"),
				bool("attach_output"),
				integer("create_time")));

		return defs;
	}

	private static RelationDefinition relation(String name, Field... fields) {
		return RelationDefinition.builder().name(name).fields(new ArrayList<>(Arrays.asList(fields))).build();
	}

	private static Field key(String name, int length) {
		return Field.builder().name(name).dataType(DataTypeBuilder.chars(length)).nullable(false).primaryKey(true)
				.build();
	}

	private static Field chars(String name, int length) {
		return Field.builder().name(name).dataType(DataTypeBuilder.chars(length)).nullable(true).build();
	}

	private static Field integer(String name) {
		return Field.builder().name(name).dataType(DataTypeBuilder.integer()).nullable(true).build();
	}

	private static Field bool(String name) {
		return Field.builder().name(name).dataType(DataTypeBuilder.bool()).nullable(true).build();
	}

	private static Field object(String name) {
		return Field.builder().name(name).dataType(DataTypeBuilder.object()).nullable(true).build();
	}

	private static Field json() {
		return object("json");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
