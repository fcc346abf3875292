/*
 * Holds one signal's stored configuration: the datasource and credential to query with, the fetch
 * command, an optional stopcock and transformation, its schedule and the actions to run on the
 * result. Lombok @Data supplies accessors, equality and toString for every field.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;
import com.cyderel.scheduler.Schedulable;
import com.cyderel.scheduler.Schedule;

import lombok.Builder;
import lombok.Data;

/**
 * A schedulable signal: a fetch command on a datasource together with the actions applied to its result
 */
@Data
@StoreJson
@Relation("signal")
public class Signal implements Schedulable {

    @FlattenedField("id")
    private String id;
    private String name;
    private String description;
    private String datasourceId;
    private Credential credential;
    private FetchCommand fetch;
    private Stopcock stopCock;
    private Transformation transformation;
    private String dispatchFrequency;
    private Schedule schedule;
    /**
     * Typed as SignalAction so the setter accepts any action. The builder takes EmailAction[],
     * which Java array covariance lets it store here.
     */
    private SignalAction[] actions;
    private boolean active;
    private String createdBy;
    private String domainId;
    /**
     * ctime and mtime are epoch milliseconds.
     */
    private long ctime;
    private long mtime;

    /**
     * Leaves every field at its default, so ctime is 0 here, unlike builder-made signals.
     */
    public Signal() {
    }

    @Builder
    public Signal(String id, String name, String description, String datasourceId, Credential credential, FetchCommand fetch,
                  Stopcock stopCock, Transformation transformation, String dispatchFrequency,
                  Schedule schedule, EmailAction[] actions, String createdBy, String domainId, boolean active) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.datasourceId = datasourceId;
        this.credential = credential;
        this.fetch = fetch;
        this.stopCock = stopCock;
        this.transformation = transformation;
        this.schedule = schedule;
        this.dispatchFrequency = dispatchFrequency;
        this.actions = actions;
        this.createdBy = createdBy;
        this.domainId = domainId;
        this.active = active;
        // Builder-made signals record creation time at construction, and mtime starts at 0.
        this.ctime = DateTimeUtil.epochMillsNow();
        this.mtime = 0l;
    }
}
