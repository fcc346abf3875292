/*
 * Search criteria that pick an entity kind, either user or user group, with optional name text.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class EntitySearchCriteria {

    @RequiredNotNull
    private EntityType entity;

    private String nameText;

    public enum EntityType {
        USER, USERGROUP
    }
}
