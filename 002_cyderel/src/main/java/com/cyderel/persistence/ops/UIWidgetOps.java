/*
 * Stores and reads UI widget records through the H2Ops helpers inherited from the superclass,
 * keyed on the widget_id column. Lookup binds the id as a prepared-statement parameter, while
 * update and delete put the id into the condition as a quoted literal; both writes report success
 * only when exactly one row changed.
 */
package com.cyderel.persistence.ops;

import static com.cyderel.persistence.ops.WhereClause.where;

import com.cyderel.entity.UIWidget;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIWidgetOps extends H2Ops {
    private static final Logger LOGGER = LoggerFactory.getLogger(UIWidgetOps.class);

    public UIWidgetOps(JdbcConnectionPool h2ConPool) {
        super(h2ConPool);
    }

    public UIWidget getWidgetById(String widgetId) throws PersistenceException {
        return queryForOne(UIWidget.class, where("widget_id").eq_QMark(), widgetId);
    }

    public boolean create(UIWidget widget) throws PersistenceException {
        LOGGER.info("creating widget {}",widget);
        return insert(widget);
    }

    public boolean update(UIWidget widget) throws PersistenceException {
        LOGGER.info("updating widget {}",widget);
        // Any count other than exactly one, such as 0 when no row has this widget_id, returns
        // false.
        int count = update(UIWidget.class, widget, where("widget_id").eq(widget.getWidgetId()));
        return count == 1;
    }

    public boolean delete(String widgetId) throws PersistenceException {
        LOGGER.warn("deleting widgetId {}",widgetId);
        int count = delete(UIWidget.class, where("widget_id").eq(widgetId));
        return count == 1;
    }

}
