/*
 * Records how datasets in one datasource and schema are classified at a sensitivity level, as a
 * list of table-level or column-level definitions. The builder constructor gives each new record a
 * fresh UUID id. Jackson chooses the concrete definition class from the JSON properties present,
 * and each subclass reports its kind through type().
 */
package com.cyderel.entity.policy;

import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;
import java.util.Set;

@Data
@StoreJson
@Relation("data_classification")
@NoArgsConstructor
@ToString
public class DataClassification {

    public static final String COL_CLASSIFICATION_ID = "classification_id";
    public static final String COL_DATASOURCE_ID = "datasource_id";
    public static final String COL_SCHEMA = "schema";
    @FlattenedField(COL_CLASSIFICATION_ID)
    private String id;

    @FlattenedField(COL_DATASOURCE_ID)
    private String datasourceId;

    @FlattenedField(COL_SCHEMA)
    private String schema;

    private DataSensitivity sensitivity;

    /**
     * Elements may mix TableDefinition and ColumnDefinition entries, and each is deserialized to
     * its own class.
     */
    private List<DatasetDefinition> classification;

    @Builder
    public DataClassification(String datasourceId, String schema, DataSensitivity sensitivity, List<DatasetDefinition> classification) {
        this.id = UUIDGenerator.uuid();
        this.datasourceId = datasourceId;
        this.schema = schema;
        this.sensitivity = sensitivity;
        this.classification = classification;
    }

    /**
     * DEDUCTION adds no type property, so subtype choice relies on distinguishing fields:
     * tableNames points to TableDefinition, while table or columnNames point to ColumnDefinition.
     * The shared all and regEx fields alone do not tell them apart.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = TableDefinition.class),
            @JsonSubTypes.Type(value = ColumnDefinition.class)
    })
    public interface DatasetDefinition {
        // A plain method rather than a getter, so Jackson does not write it as a property and
        // deduction stays based on the data fields.
        DatasetDefinitionType type();

    }

    public enum DatasetDefinitionType {
        TABLE,
        COLUMN
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @ToString
    public static class TableDefinition implements DatasetDefinition {
        private boolean all;
        private Set<String> regEx;
        private Set<String> tableNames;

        @Override
        public DatasetDefinitionType type() {
            return DatasetDefinitionType.TABLE;
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @ToString
    public static class ColumnDefinition implements DatasetDefinition {
        /**
         * Names the single table whose columns this definition covers, which TableDefinition has
         * no equivalent of.
         */
        private String table;
        private boolean all;
        private Set<String> regEx;
        private Set<String> columnNames;

        @Override
        public DatasetDefinitionType type() {
            return DatasetDefinitionType.COLUMN;
        }
    }
}
