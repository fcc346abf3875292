/*
 * Extends a data classification with its resolved datasource reference: the constructor copies a
 * source classification's properties, then resolves its datasource id through a caller-supplied
 * function.
 */
package com.cyderel.entity.policy;

import com.cyderel.common.lang.FunctionWithThrows;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.datasource.DatasourceRef;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.response.DefaultPayload;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;

@Getter
public class DataClassificationView extends DataClassification {
    private DatasourceRef datasourceRef;

    /**
     * Hidden from JSON, so the output carries the resolved reference instead of the raw id; code
     * can still read the id.
     */
    @Override
    @JsonIgnore
    public String getDatasourceId() {
        return super.getDatasourceId();
    }

    /**
     * Any exception from the property copy or the lookup is rethrown as a DefaultApiException that
     * carries only its message.
     */
    public DataClassificationView(DataClassification d, FunctionWithThrows<String, DatasourceRef> processor) throws DefaultApiException {
        try {
            ObjectUtil.copyProperties(d, this, true);
            datasourceRef = processor.apply(d.getDatasourceId());
        } catch (Exception e) {
            throw new DefaultApiException(new DefaultPayload(e.getMessage()));
        }
    }

    public DataClassificationView() {
    }
}
