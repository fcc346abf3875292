/*
 * Describes a saved query widget tied to a datasource. It is stored as JSON in the ui_widget
 * relation, with widget_id, datasourceId, schema, name and query also flattened into their own
 * columns. The builder constructor fills in the identity and creation time itself.
 */
package com.cyderel.entity;

import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;

/**
 * Widget
 */
@Relation("ui_widget")
@StoreJson
@Data
@NoArgsConstructor
public class UIWidget {

    /**
     * Shared constant that names the flattened widget id column.
     */
    public static final String WIDGET_ID = "widget_id";

    @FlattenedField(WIDGET_ID)
    private String widgetId;

    @FlattenedField("datasourceId")
    private String datasourceId;

    @FlattenedField("schema")
    private String schema;

    @FlattenedField("name")
    private String name;

    @FlattenedField("query")
    private String query;

    private long ctime;

    private String createdBy;

    private String state;

    /**
     * Requires datasourceId and createdBy and throws NullPointerException if either is null. It
     * then assigns a fresh UUID and the current epoch milliseconds, so each build gives a new
     * widget; the no-arg constructor sets neither value.
     */
    @Builder
    public UIWidget(String name, String datasourceId, String query, String schema, String createdBy, String state) {
        Objects.requireNonNull(datasourceId, "Query is null");
        Objects.requireNonNull(createdBy, "Created By is null");
        this.widgetId = UUIDGenerator.uuid();
        this.name = name;
        this.datasourceId = datasourceId;
        this.query = query;
        this.schema = schema;
        this.state = state;
        this.createdBy = createdBy;
        this.ctime = DateTimeUtil.epochMillsNow();
    }
}
