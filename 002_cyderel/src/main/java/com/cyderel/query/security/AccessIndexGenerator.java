/*
 * Builds an AccessIndex for one user and datasource as a Callable. call() starts a fresh index,
 * asks roleSupplier for the user's access policies and passes each permission to a type-specific
 * processPermission. FIXED grants one named table's columns minus exclusions, plus row predicates.
 * REGEX grants columns of tables whose names match a pattern in the policy schema. CLASS grants
 * tables and columns listed in data classifications whose sensitivity equals the permission's.
 * Each path reads names from the layout that layoutSupplier returns, fetched anew per permission
 * or definition, and writes into the shared index field.
 */
package com.cyderel.query.security;

import com.cyderel.common.lang.BiFunctionWithThrows;
import com.cyderel.common.lang.SupplierWithThrows;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.datasource.layout.DatabaseSchema;
import com.cyderel.entity.policy.AccessPolicy;
import com.cyderel.entity.policy.ClassPermission;
import com.cyderel.entity.policy.DataClassification;
import com.cyderel.entity.policy.DataClassification.ColumnDefinition;
import com.cyderel.entity.policy.DataClassification.DatasetDefinition;
import com.cyderel.entity.policy.DataClassification.TableDefinition;
import com.cyderel.entity.policy.DataSensitivity;
import com.cyderel.entity.policy.FixedPermissionModel;
import com.cyderel.entity.policy.Permission;
import com.cyderel.entity.policy.RegexPermissionModel;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.PersistenceServiceFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessIndexGenerator implements Callable<AccessIndex> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AccessIndexGenerator.class);
	
    public UserRef user;
    private String datasourceId;
    private BiFunctionWithThrows<String, String, Collection<AccessPolicy>> roleSupplier;
    private SupplierWithThrows<DatabaseLayout> layoutSupplier;

    /**
     * Shared output of every process method; it is created only in call(), so the public process
     * methods need call() to have started or they fail on a null index.
     */
    private AccessIndex index;

    public AccessIndexGenerator(UserRef user, String datasourceId,
            BiFunctionWithThrows<String, String, Collection<AccessPolicy>> roleSupplier,
            SupplierWithThrows<DatabaseLayout> layoutSupplier) {
        Objects.requireNonNull(user, "User is null");
        Objects.requireNonNull(datasourceId, "datasourceId is null");
        Objects.requireNonNull(roleSupplier, "roleSupplier is null");
        Objects.requireNonNull(layoutSupplier, "layoutSupplier is null");

        this.user = user;
        this.datasourceId = datasourceId;
        this.roleSupplier = roleSupplier;
        this.layoutSupplier = layoutSupplier;
    }

    @Override
    public AccessIndex call() throws Exception {
        LOGGER.info("Generating AccessIndex for user {}, datasourceId {}", this.user, this.datasourceId);
        // Each call builds a new index, so calling twice gives two independent results.
        this.index = new AccessIndex(this.user.getId(), this.datasourceId);

        // The supplier gets the datasource id first, then the user id; a null result fails at
        // size() and escapes call().
        final Collection<AccessPolicy> accessPolicies = roleSupplier.apply(datasourceId, this.user.getId());
        LOGGER.debug("Processing static roles {}", accessPolicies.size());
        processAccessPolicies(accessPolicies);

        return index;
    }

    private void processAccessPolicies(Collection<AccessPolicy> policies) {
        LOGGER.debug("Generating AccessIndex for roles: {}", policies);
        // An empty policy collection yields an index with no grants.
        if (!CollectionUtil.isNullOrEmpty(policies)) {
            policies.forEach(this::processAccessPolicy);

        }
    }

    
    private void processAccessPolicy(AccessPolicy policy) {
        LOGGER.trace("Processing access policy: {}", policy);
        Objects.requireNonNull(policy, "policy is null");

        for (Permission p : policy.getPermissions()) {

            // The try is inside the loop, so an exception from one permission, including an
            // unknown type, skips only that permission; grants it added before failing stay in the
            // index.
            try {
                switch (p.type()) {
                case FIXED:
                    processPermission((FixedPermissionModel) p, policy);
                    break;
                case REGEX:
                    processPermission((RegexPermissionModel) p, policy);
                    break;
                case CLASS:
                    processPermission((ClassPermission) p, policy);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported permission type:" + p.type());
                }
            } catch (Exception e) {
                LOGGER.error("Exception caught while processing access role:{}", policy);
            }
        }
    }

    
    /**
     * Returns on the first pattern that matches; an empty set gives false.
     */
    public boolean matchRegex(String value, Set<String> regexs) {
        for (String rx : regexs) {
            if (match(rx, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compiles the pattern on every call and uses find, so it matches anywhere in the value,
     * ignoring case: "acct" matches "CUSTOMER_ACCT_ID". Anchors ^ and $ are needed for a
     * whole-name match, and an invalid pattern throws PatternSyntaxException.
     */
    public boolean match(String regex, String value) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).find();
    }

    
    
  public void processPermission(ClassPermission permission, AccessPolicy policy) throws Exception {
	  
	  // The layout is only checked for null here, and the definition handlers fetch it again; with
	  // no layout nothing is added and nothing is logged.
	  DatabaseLayout layout = layoutSupplier.get();
	  if(layout != null) {
		
		  // Classifications are looked up by datasource and the policy's schema; a null list
		  // throws, and processAccessPolicy catches it.
		  List<DataClassification> dataClassifications =
				  PersistenceServiceFactory.getPersistenceService().dataClassificationOps().getDataClassification(datasourceId, policy.getSchema());
		  
		  Objects.requireNonNull(dataClassifications, "No Database Metadata definition found");
		  
		  for(DataClassification dataClassification: dataClassifications) {
			  processDataClassification(permission.getSensitivity(), dataClassification);
		  }
	  }
}

	private void processDataClassification(DataSensitivity sensitivity, DataClassification dataClassification) throws Exception {
		// equals is called on the permission's sensitivity, so a null one throws; a classification
		// with another sensitivity is skipped with an info log.
		if(!sensitivity.equals(dataClassification.getSensitivity())) {
			LOGGER.info("Sensitivity level not matched {} : {}" , sensitivity, dataClassification.getSensitivity());
			return;
		}
		
		// Tables are resolved under the classification's own schema, not the policy's.
		processDatasetDefinition(dataClassification.getClassification(), dataClassification.getSchema());
	}
	
	private void processDatasetDefinition(List<DatasetDefinition> definitions, String schema) throws Exception {
		
		for(DatasetDefinition definition: definitions) {
			
			switch (definition.type()) {
	        case TABLE:
	        	processDatasetDefinition((TableDefinition) definition, schema);
	            break;
	        case COLUMN:
	        	processDatasetDefinition((ColumnDefinition) definition, schema);
	            break;
	        default:
	            // Throwing here stops the remaining definitions of this classification and any
	            // later classifications for the same permission.
	            throw new IllegalArgumentException("Unsupported dataset definition type:" + definition.type());
	        }
		}
	}

	private void processDatasetDefinition(ColumnDefinition definition, String schema) throws Exception {
		DatabaseLayout layout = layoutSupplier.get();
	       if (layout != null) {
	    	   
	    	   // The all-columns, regex and explicit-name selections each add to the same table's
	    	   // column set when set. For example, regex {"^id"} together with names {email}
	    	   // grants the id-prefixed columns plus email.
	    	   if(definition.isAll()) {
	    		   index.addColumns(schema, definition.getTable(), layout.getTableColumns(definition.getTable(), schema));
	    	   }
	       
		        if (definition.getRegEx() != null) {
		            processColumnDefinitionRegex(layout, schema, definition.getTable(), definition.getRegEx());
		        }

		        if (definition.getColumnNames() != null) {
		            index.addColumns(schema, definition.getTable(), definition.getColumnNames());
		        }
	        
	        } else {
	            LOGGER.error("No layout found for data definition {}", definition);
	        }
	}

	private void processColumnDefinitionRegex(DatabaseLayout layout, String schema, String table, Set<String> regEx) {
        // The set is passed even when empty, which still registers the table with no columns,
        // unlike the REGEX permission path.
        Set<String> columns = new HashSet<>();
        for (String column : layout.getTableColumns(table, schema)) {
            if (matchRegex(column, regEx)) {
                columns.add(column);
            }
        }
        index.addColumns(schema, table, columns);
    }

	public void processDatasetDefinition(TableDefinition definition, String schema) throws Exception {
		DatabaseLayout layout = layoutSupplier.get();
	       if (layout != null) {
	    	   
	    	   // The all-tables flag wins: the early return ignores any regex or table names on
	    	   // the same definition.
	    	   if(definition.isAll()) {
	    		   processTableDefinitionAll(layout, schema);
	    		   return;
	    	   }
	    	   
		        if (definition.getRegEx() != null) {
		            processTableDefinitionRegex(layout, schema, definition.getRegEx());
		        }

		        if (definition.getTableNames() != null) {
		            processTableDefinitionTables(layout, schema, definition.getTableNames());
		        }
	        
	        } else {
	            LOGGER.error("No layout found for data definition {}", definition);
	        }
		
	}
	
	private void processTableDefinitionTables(DatabaseLayout layout, String schema, Set<String> tableNames) {
       
		// Each named table gets every column the layout lists for it in this schema.
		for(String table: tableNames){
			   index.addColumns(schema, table, layout.getTableColumns(table, schema));
		   }
	}

	
	private void processTableDefinitionRegex(DatabaseLayout layout, String schema, Set<String> regEx) {
	   
		
		// Table names are matched with find semantics through matchRegex, and each matching table
		// gets all its columns.
		for(DataTable table: layout.getSchema(schema).getDataTables()){
		   if(matchRegex(table.getName(), regEx)) {
			   index.addColumns(schema, table.getName(), layout.getTableColumns(table.getName(), schema));
		   }
		}
		
	}
	
	private void processTableDefinitionAll(DatabaseLayout layout, String schema) {
        
		// Grants every column of every table the layout lists under the schema.
		for(DataTable table: layout.getSchema(schema).getDataTables()){
			index.addColumns(schema, table.getName(), layout.getTableColumns(table.getName(), schema));
		}
	}

	public void processDatasetDefinition(ColumnDefinition definition) {
	}
    
    /**
     * The policy schema is compared by case-insensitive equality, not as a pattern.
     */
    private void processPermission(RegexPermissionModel permission, AccessPolicy policy) throws Exception {
       DatabaseLayout layout = layoutSupplier.get();
       if (layout != null) {
            
            // Each layout schema whose name equals the policy schema, ignoring case, is processed,
            // and the layout's own spelling is passed on for later lookups; a null policy schema
            // matches none.
            for (DatabaseSchema schema : layout.getSchemas()) {
                
                String policySchema = policy.getSchema();
                if (schema.getName().equalsIgnoreCase(policySchema)) {
                    processAccessRoleRegexTables(layout, schema.getName(), permission);
                }
            }
        } else {
            LOGGER.error("No layout found for permission {}", permission);
        }
    }

    private void processAccessRoleRegexTables(DatabaseLayout layout, String schema, RegexPermissionModel permission) {

        // The dataset is used as a pattern against table names with find semantics, so "order"
        // matches both "orders" and "order_items".
        String tableRegex = permission.getDataset();
        for (DataTable table : layout.getSchema(schema).getDataTables()) {

            if (match(tableRegex, table.getName())) {

                // Both column filters may apply and their results merge; when neither is set, a
                // matching table is not added at all, not even as a table.
                if (permission.getOnlyTheseColumns() != null) {
                    processOnlyTheseColumns(schema, table, layout, permission);
                }

                if (permission.getAllButTheseColumns() != null) {
                    processAllButTheseColumns(schema, table, layout, permission);
                }
            }

        }
    }

    private void processAllButTheseColumns(String schema, DataTable table, DatabaseLayout layout, RegexPermissionModel permission) {
        
        // Keeps the columns that match none of the patterns: columns {id, ssn, name} with {"ssn"}
        // keep {id, name}.
        Set<String> columns = new HashSet<>();
        for (String column : layout.getTableColumns(table.getName(), schema)) {
            if (!matchRegex(column, permission.getAllButTheseColumns())) {
                LOGGER.info("Regex matched for schema:{} table:{} column:{}", schema, table, column);
                columns.add(column);
            }
        }
        // An empty result adds nothing, so a table whose every column is excluded is not
        // registered.
        if (!columns.isEmpty()) {
            LOGGER.info("Adding schema:{}, dataset:{} and columns:{}", schema, table, columns);
            index.addColumns(schema, table.getName(), columns);
        }
    }

    private void processOnlyTheseColumns(String schema, DataTable table, DatabaseLayout layout, RegexPermissionModel permission) {
       
        // Keeps only columns that match at least one pattern; an empty result leaves the table
        // unregistered.
        Set<String> columns = new HashSet<>();
        for (String column : layout.getTableColumns(table.getName(), schema)) {
            if (matchRegex(column, permission.getOnlyTheseColumns())) {
                LOGGER.info("Regex matched for schema:{} table:{} column:{}", schema, table, column);
                columns.add(column);
            }
        }
        if (!columns.isEmpty()) {
            LOGGER.info("Adding schema:{}, dataset:{} and columns:{}", schema, table, columns);
            index.addColumns(schema, table.getName(), columns);
        }
    }

    private void processPermission(FixedPermissionModel permission, AccessPolicy policy) throws Exception {
    	
       DatabaseLayout layout = layoutSupplier.get();
       if (layout != null) {
            // Here the dataset is a literal table name, looked up under the policy schema.
            Set<String> columns = layout.getTableColumns(permission.getDataset(), policy.getSchema());
            if (!CollectionUtil.isNullOrEmpty(columns)) {
            		
            	Set<String> columnExclusion = permission.getColumnExclusion();
            	Set<String> cols = null;
            	// Exclusion is set membership, not patterns: columns {id, email, salary} less
            	// {salary} give {id, email}.
            	if(columnExclusion != null && !columnExclusion.isEmpty()) {
            		cols = columns.stream().filter(v -> !permission.getColumnExclusion().contains(v)).collect(Collectors.toSet());
            	}else {
            		cols = columns;
            	}
                LOGGER.info("Adding schema:{}, dataset:{} and columns:{}", policy.getSchema(), permission.getDataset(), cols);
                index.addColumns(policy.getSchema(), permission.getDataset(), cols);
            } else {
                LOGGER.error("There are no columns found for table: {}", permission.getDataset());
            }
            
            // Row predicates are recorded even when no columns were found, which registers the
            // table through addRowPredicates.
            Set<String> rowPredicates = permission.getRowPredicates();
            if(!CollectionUtil.isNullOrEmpty(rowPredicates)) {
            	index.addRowPredicates(policy.getSchema(), permission.getDataset(), rowPredicates);
            }
            
        } else {
            LOGGER.error("No layout found for permission {}", permission);
        }
    }

	public static AccessIndexGeneratorBuilder builder() {
		return new AccessIndexGeneratorBuilder();
	}

    public UserRef getUser() {
        return user;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public static class AccessIndexGeneratorBuilder {
        private UserRef user;
        private String datasourceId;
        private BiFunctionWithThrows<String, String, Collection<AccessPolicy>> roleSupplier;
        private SupplierWithThrows<DatabaseLayout> layoutSupplier;

        AccessIndexGeneratorBuilder() {}

        public AccessIndexGeneratorBuilder user(UserRef user) {
            this.user = user;
            return this;
        }

        public AccessIndexGeneratorBuilder datasourceId(String datasourceId) {
            this.datasourceId = datasourceId;
            return this;
        }

        public AccessIndexGeneratorBuilder roleSupplier(BiFunctionWithThrows<String, String, Collection<AccessPolicy>> roleSupplier) {
            this.roleSupplier = roleSupplier;
            return this;
        }

        public AccessIndexGeneratorBuilder layoutSupplier(SupplierWithThrows<DatabaseLayout> layoutSupplier) {
            this.layoutSupplier = layoutSupplier;
            return this;
        }

        /**
         * No field is checked until build, where the constructor rejects any missing one with a
         * NullPointerException.
         */
        public AccessIndexGenerator build() {
            return new AccessIndexGenerator(user, datasourceId, roleSupplier, layoutSupplier);
        }

        @Override
        public String toString() {
            return "AccessIndexGenerator.AccessIndexGeneratorBuilder(user=" + user + ", datasourceId=" + datasourceId
                    + ", roleSupplier=" + roleSupplier + ", layoutSupplier=" + layoutSupplier + ")";
        }
    }
}
