package com.cyderel.entity.datasource;

import com.cyderel.persistence.FlattenedField;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and name of a datasource; as the base of Datasource its id is the datasource_id column.
 */
@Data
@NoArgsConstructor
public class DatasourceRef implements Serializable {

	private static final long serialVersionUID = 8290431245771358716L;

	@FlattenedField("datasource_id")
	private String id;

	private String name;

	public DatasourceRef(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
