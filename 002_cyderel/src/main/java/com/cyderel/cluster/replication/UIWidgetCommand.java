/*
 * Wraps a UIWidget and an operation for replication, and replays them against the local UI widget
 * store when apply() is called. Both values are checked for null at construction, and the
 * operation is fixed there because the class has no setter. CREATE and UPDATE pass the whole
 * widget, while DELETE passes only its widget id, so a delete command needs only a widget whose id
 * is set.
 */
package com.cyderel.cluster.replication;

import com.cyderel.cluster.ReplicatedCommand;
import com.cyderel.entity.UIWidget;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIWidgetCommand implements ReplicatedCommand, Serializable {

    private static final long serialVersionUID = 1330582221013587531L;
    private static final Logger LOGGER = LoggerFactory.getLogger(UIWidgetCommand.class);

    @JsonProperty("uiWidget")
    private UIWidget uiWidget;
    private EntityCommand.Operation operation;

    @JsonCreator
    public UIWidgetCommand(@JsonProperty("uiWidget") UIWidget uiWidget,
                           @JsonProperty("operation") EntityCommand.Operation op) {
        Objects.requireNonNull(uiWidget, "UIWidget is null");
        Objects.requireNonNull(op, "operation is null");

        this.uiWidget = uiWidget;
        this.operation = op;
    }


    @Override
    public void apply() throws PersistenceException {
        LOGGER.debug("Replicating op:{} for graph:{}", operation.name(), uiWidget);
        switch (operation) {
            case CREATE: {
                PersistenceServiceFactory.getPersistenceService().localUiWidgetOps().create(uiWidget);
                break;
            }
            case UPDATE: {
                PersistenceServiceFactory.getPersistenceService().localUiWidgetOps().update(uiWidget);
                break;
            }
            // Only getWidgetId() is read here, and the rest of the widget is ignored for deletes.
            case DELETE: {
                PersistenceServiceFactory.getPersistenceService().localUiWidgetOps().delete(uiWidget.getWidgetId());
                break;
            }
        }
    }

    @Override
    public EntityCommand.Operation getOperation() {
        return operation;
    }


}
