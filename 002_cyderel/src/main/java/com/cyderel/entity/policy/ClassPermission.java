/*
 * Holds a Permission whose type() is always CLASS, carrying a data sensitivity level and optional
 * exceptions, each naming a dataset and a set of its columns.
 */
package com.cyderel.entity.policy;

import com.cyderel.web.RequiredNotNull;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Set;

@Data
@NoArgsConstructor
@ToString
public class ClassPermission implements Permission {
    @RequiredNotNull
    private DataSensitivity sensitivity;
    private Set<DataClassException> exception;

    @Override
    public PermissionType type() {
        return PermissionType.CLASS;
    }

    public ClassPermission(DataSensitivity sensitivity, Set<DataClassException> exception) {
        this.sensitivity = sensitivity;
        this.exception = exception;
    }

    /**
     * Package-private, so code outside this package reaches it only through the exception field's
     * accessors.
     */
    @Data
    @ToString
    @NoArgsConstructor
    static class DataClassException {
        private String dataset;
        private Set<String> columns;

        public DataClassException(String dataset, Set<String> columns) {
            this.dataset = dataset;
            this.columns = columns;
        }
    }
}
