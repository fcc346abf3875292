/*
 * Manages data classifications, each tying a datasource and schema to a sensitivity and a list of
 * table or column definitions. Before a classification is created, it is checked against the
 * existing ones for the same datasource and schema: it must not cover any column they already
 * cover. For the comparison, every definition is expanded into a DataPointIndex of concrete table
 * columns, using the database layout from a cached secure SQL execution context. Each column of
 * the new index is then looked up in each existing index. Update, get, delete and list are direct
 * persistence calls, and every failure is wrapped in a DefaultApiException.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.entity.policy.DataClassification;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.query.SQLExecutionContextManager;
import com.cyderel.query.SecureSQLExecutionContext;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DataPointIndex;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateClassificationRequest;
import com.cyderel.web.rest.request.UpdateClassificationRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataClassificationService extends AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataClassificationService.class);

  public DataClassification createClassification(CreateClassificationRequest request)
      throws DefaultApiException {
    LOGGER.info("Creating DatasourceDataSensitivity : {}", request);
    try {
      DataClassification classification =
          DataClassification.builder()
              .datasourceId(request.getDatasourceId())
              .sensitivity(request.getSensitivity())
              .schema(request.getSchema())
              .classification(request.getClassification())
              .build();

      // Validation happens before insert, so an overlapping classification is rejected without
      // being stored; its DefaultApiException is caught below and wrapped once more.
      validateClassification(classification);
      boolean saved = persistenceService.dataClassificationOps().insert(classification);
      if (!saved) {
        LOGGER.error("Failed to create DatasourceDataSensitivity {}", classification);
        throw new ApplicationException("Failed to create DatasourceDataSensitivity");
      }
      LOGGER.info("Created DatasourceDataSensitivity: {}", classification);
      return classification;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public DataClassification updateClassification(UpdateClassificationRequest request)
      throws DefaultApiException {
    LOGGER.info("Updating DataSource Data Sensitivity Resource: {}", request);
    try {
      DataClassification classification =
          persistenceService.dataClassificationOps().getDataClassification(request.getId());
      if (classification == null) {
        LOGGER.info("DatasourceDataSensitivity not found: {}", request.getId());
        throw new ResourceNotFoundException(Resource.DATA_SENSITIVITY);
      }
      // The four request fields overwrite the stored record before it is written back; a false
      // result from update becomes an ApplicationException.
      classification.setDatasourceId(request.getDatasourceId());
      classification.setSchema(request.getSchema());
      classification.setSensitivity(request.getSensitivity());
      classification.setClassification(request.getClassification());
      boolean success = persistenceService.dataClassificationOps().update(classification);
      if (!success) {
        throw new ApplicationException("Failed to update the DatasourceDataSensitivity");
      }
      LOGGER.info("Updated DatasourceDataSensitivity: {}", classification);
      return classification;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  private void validateClassification(DataClassification classification)
      throws DefaultApiException {
    try {
      List<DataClassification> existingClassifications =
          persistenceService
              .dataClassificationOps()
              .getDataClassification(classification.getDatasourceId(), classification.getSchema());
      // With no existing classification for this datasource and schema there is nothing to collide
      // with, so no execution context is opened.
      if (existingClassifications == null || existingClassifications.isEmpty()) {
        return; // nothing to validate
      }
      // The layout comes from the datasource's cached execution context, opened as the requester.
      // The same layout expands both the new and the existing classifications, so all of them are
      // compared against one view of the tables.
      SecureSQLExecutionContext<?> ctx =
          SQLExecutionContextManager.instance()
              .newCachedContext(
                  persistenceService
                      .dataSourceOps()
                      .getDatasource(classification.getDatasourceId()),
                  getRequesterRef());
      DatabaseLayout layout = ctx.getDatabaseLayout();
      DataPointIndex index = processClassifications(classification, layout);
      for (DataClassification existingClassification : existingClassifications) {
        DataPointIndex existingClassificationIndex =
            processClassifications(existingClassification, layout);
        // The check runs from the new index into each existing one; the first shared column aborts
        // with InvalidRequestException, which is rewrapped below.
        validateAccessIndex(index, existingClassificationIndex);
      }
    } catch (InvalidRequestException | PersistenceException | SQLException e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  private void validateAccessIndex(DataPointIndex index, DataPointIndex existingClassificationIndex)
      throws InvalidRequestException {

    // For each table key and each of its columns, asks the existing index whether it already
    // covers that column. For example, if both classifications list column ssn of table customers,
    // the message names the catalog, the table and the column.
    for (Map.Entry<DataPointIndex.Table, Set<String>> entry : index.getColumns().entrySet()) {
      DataPointIndex.Table table = entry.getKey();
      for (String column : entry.getValue()) {
        if (existingClassificationIndex.hasColumnAccess(
            column, table.getName(), table.getCatalog())) {
          throw new InvalidRequestException(
              "Ambiguous data point definition found for table"
                  + table.getCatalog()
                  + ":"
                  + table.getName()
                  + ":"
                  + column);
        }
      }
    }
  }

  private DataPointIndex processClassifications(
      DataClassification classification, DatabaseLayout layout) {
    LOGGER.debug("Generating DataPointIndex for points: {}", classification);
    DataPointIndex index = new DataPointIndex(classification.getDatasourceId());
    // A null or empty definition list yields an empty index, which can never conflict.
    if (!CollectionUtil.isNullOrEmpty(classification.getClassification())) {
      classification
          .getClassification()
          .forEach(
              datasetDefinition ->
                  processDatasetDefinition(
                      datasetDefinition, layout, classification.getSchema(), index));
    }
    return index;
  }

  private void processDatasetDefinition(
      DataClassification.DatasetDefinition datasetDefinition, DatabaseLayout layout, String schema,
      DataPointIndex index) {
    LOGGER.trace("Processing classification: {}", datasetDefinition);
    Objects.requireNonNull(datasetDefinition, "classification is null");
    // Dispatches on the declared definition type to the overloads below; a null definition fails
    // fast with a NullPointerException, and any type other than TABLE or COLUMN raises
    // IllegalArgumentException.
    switch (datasetDefinition.type()) {
      case TABLE:
        processDatasetDefinition(
            (DataClassification.TableDefinition) datasetDefinition, layout, schema, index);
        break;
      case COLUMN:
        processDatasetDefinition(
            (DataClassification.ColumnDefinition) datasetDefinition, layout, schema, index);
        break;
      default:
        throw new IllegalArgumentException(
            "Unsupported dataset definition type:" + datasetDefinition.type());
    }
  }

  private void processDatasetDefinition(
      DataClassification.TableDefinition definition, DatabaseLayout layout, String schema,
      DataPointIndex index) {
    // Without a layout only an error is logged and no columns are added, so the definition cannot
    // cause a conflict.
    if (layout != null) {
      // An all-tables definition takes every table of the schema and returns, so any regex or
      // table names alongside it are ignored; otherwise regex matches and explicit names both
      // contribute.
      if (definition.isAll()) {
        processAllTables(layout, schema, index);
        return;
      }
      if (definition.getRegEx() != null) {
        processRegexTableDefinitions(layout, schema, definition.getRegEx(), index);
      }
      if (definition.getTableNames() != null) {
        processTableDefinitions(layout, schema, definition.getTableNames(), index);
      }
    } else {
      LOGGER.error("No layout found for data definition {}", definition);
    }
  }

  private void processTableDefinitions(
      DatabaseLayout layout, String schema, Set<String> tableNames, DataPointIndex index) {
    // Explicit table names are used as given, with their columns read from the layout for this
    // schema.
    for (String table : tableNames) {
      index.addColumns(schema, table, layout.getTableColumns(table, schema));
    }
  }

  private void processRegexTableDefinitions(
      DatabaseLayout layout, String schema, Set<String> regEx, DataPointIndex index) {
    // A table is included when any of the regexes matches its name, and then all of its columns
    // are added.
    for (DataTable table : layout.getSchema(schema).getDataTables()) {
      if (matchRegex(table.getName(), regEx)) {
        index.addColumns(schema, table.getName(), layout.getTableColumns(table.getName(), schema));
      }
    }
  }

  private void processAllTables(DatabaseLayout layout, String schema, DataPointIndex index) {

    for (DataTable table : layout.getSchema(schema).getDataTables()) {
      index.addColumns(schema, table.getName(), layout.getTableColumns(table.getName(), schema));
    }
  }

  private void processDatasetDefinition(
      DataClassification.ColumnDefinition definition, DatabaseLayout layout, String schema,
      DataPointIndex index) {

    // Unlike the table case, the all flag does not return early here: all columns, regex matches
    // and explicit column names of the same table can be added together.
    if (layout != null) {
      if (definition.isAll()) {
        index.addColumns(schema, definition.getTable(), layout.getTableColumns(definition.getTable(), schema));
      }
      if (definition.getRegEx() != null) {
        processRegexColumnsDefinition(
            layout, schema, definition.getTable(), definition.getRegEx(), index);
      }
      if (definition.getColumnNames() != null) {
        // Explicit column names are added as given, without being checked against the layout.
        index.addColumns(schema, definition.getTable(), definition.getColumnNames());
      }
    } else {
      LOGGER.error("No layout found for permission {}", definition);
    }
  }

  private void processRegexColumnsDefinition(
      DatabaseLayout layout, String schema, String table, Set<String> regex, DataPointIndex index) {
    // Matching columns are gathered first and added in one call; if none match, an empty set is
    // still passed to addColumns.
    Set<String> columns = new HashSet<>();
    for (String column : layout.getTableColumns(table, schema)) {
      if (matchRegex(column, regex)) {
        columns.add(column);
      }
    }
    index.addColumns(schema, table, columns);
  }

  /**
   * True as soon as any pattern matches; an empty pattern set matches nothing.
   */
  private boolean matchRegex(String value, Set<String> regexs) {
    for (String rx : regexs) {
      if (match(rx, value)) {
        return true;
      }
    }
    return false;
  }

  private boolean match(String regex, String value) {
    // Compiled on every call, case-insensitively and with find, so a pattern matches anywhere in
    // the value: ssn matches CUSTOMER_SSN_HASH, while ^ssn$ would not. A malformed pattern throws
    // PatternSyntaxException from here.
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).find();
  }

  public DataClassification getClassification(String classificationId) throws DefaultApiException {
    try {
      DataClassification dataClassification =
          persistenceService.dataClassificationOps().getDataClassification(classificationId);
      if (dataClassification == null) {
        LOGGER.info("Classification Resource not found: {}", classificationId);
        // Caught by the handler below, so a missing classification reaches callers wrapped in a
        // DefaultApiException.
        throw new ResourceNotFoundException(Resource.DATA_SENSITIVITY);
      }
      return dataClassification;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public void deleteClassification(String classificationId) throws DefaultApiException {
    LOGGER.info("Deleting DataSource DataSensitivity: {}", classificationId);
    try {
      // A false result from delete is treated as the classification not existing.
      boolean success = persistenceService.dataClassificationOps().delete(classificationId);
      if (!success) {
        LOGGER.info("DataSource DataSensitivity not found: {}", classificationId);
        throw new ResourceNotFoundException(Resource.DATA_SENSITIVITY);
      }
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public List<DataClassification> listClassification() throws DefaultApiException {
    try {
      return persistenceService.dataClassificationOps().fetchAllDataClassifications();
    } catch (PersistenceException | RuntimeException e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }
}
