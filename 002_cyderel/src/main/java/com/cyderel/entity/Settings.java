package com.cyderel.entity;

import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One settings row, keyed by the value's key (app_settings, cluster_settings).
 */
@Data
@NoArgsConstructor
@Relation("settings")
@StoreJson
public class Settings implements Serializable {

	private static final long serialVersionUID = 1940278830717563702L;

	@FlattenedField("settings_key")
	private String key;

	private SettingsValue value;

	public Settings(SettingsValue value) {
		this.key = value.key();
		this.value = value;
	}

	/**
	 * No type property is written; Jackson picks the class from the field names present
	 * (admins/sensitivityLevels or currentTerm/votedFor). Null fields are still written, so the
	 * names are always there.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
	@JsonSubTypes({
			@JsonSubTypes.Type(AppSettings.class),
			@JsonSubTypes.Type(ClusterSettings.class)
	})
	public interface SettingsValue extends Serializable {

		String key();
	}
}
