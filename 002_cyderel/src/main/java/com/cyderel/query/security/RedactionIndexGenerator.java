/*
 * Builds a RedactionIndex for one user and datasource by loading the redaction policies that apply
 * and turning each policy's fixed rules into column entries. call fetches the policies through
 * roleSupplier, using the datasource id and the user id. Each rule is then checked against the
 * layout from layoutSupplier before its columns are added. Each call replaces the index field with
 * a new index before filling it. Any rule that names a table or column absent from the layout
 * fails the whole build.
 */
package com.cyderel.query.security;

import com.cyderel.common.lang.BiFunctionWithThrows;
import com.cyderel.common.lang.SupplierWithThrows;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.entity.policy.FixedRedactionPolicy;
import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.ops.PersistenceException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.Builder;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedactionIndexGenerator implements Callable<RedactionIndex> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedactionIndexGenerator.class);
    @Getter
    public UserRef user;
    @Getter
    private String datasourceId;
    /**
     * Called as apply(datasourceId, userId) to get the policies for that pair.
     */
    private BiFunctionWithThrows<String, String, Collection<RedactionPolicy>> roleSupplier;
    private SupplierWithThrows<DatabaseLayout> layoutSupplier;
    private RedactionIndex index;

    @Builder
    public RedactionIndexGenerator(UserRef user, String datasourceId, BiFunctionWithThrows<String, String,
            Collection<RedactionPolicy>> roleSupplier,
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
    public RedactionIndex call() throws Exception {
        LOGGER.info("Generating AccessIndex for user {}, datasourceId {}", user, datasourceId);
        // A new index is made on every call, so two calls give two independent results.
        index = new RedactionIndex(user.getId(), datasourceId);

        // get static roles
        Collection<RedactionPolicy> redactionRoles = this.roleSupplier.apply(datasourceId, user.getId());
        LOGGER.debug("Processing static roles {}", redactionRoles.size());
        processRedactionRoles(redactionRoles);

        return this.index;
    }

    private void processRedactionRoles(Collection<RedactionPolicy> roles) {
        LOGGER.debug("Generating AccessIndex for roles: {}", roles);
        if (!CollectionUtil.isNullOrEmpty(roles)) {
            // Policies are handled in the collection's iteration order; later ones add to columns
            // already recorded for the same table.
            roles.forEach(this::processRedactionRole);
        }
    }

    private void processRedactionRole(RedactionPolicy role) {
        LOGGER.trace("Processing role: {}", role);
        Objects.requireNonNull(role, "role is null");
        Objects.requireNonNull(role.getPermissions(), "No permission found in Redaction Role");

        Iterator<FixedRedactionPolicy> permissionsItr = role.getPermissions().iterator();

        // process role permissions
        try {
            // The first rule that fails stops this policy and, through the rethrow, the whole
            // call, so no index is returned.
            while (permissionsItr.hasNext()) {
                FixedRedactionPolicy permission = permissionsItr.next();
                processPermission(permission);
            }
        } catch (Exception e) {
            LOGGER.error("Exception caught while processing access role:{}", role, e);
            // Checked exceptions are wrapped in an unchecked IllegalStateException so they can
            // pass through the forEach in processRedactionRoles.
            throw new IllegalStateException("Failed to process redaction role", e);
        }
    }

    private void processPermission(FixedRedactionPolicy permission) throws Exception {
        // get layout
        DatabaseLayout layout = this.layoutSupplier.get();
        if (layout != null) {
            // get columns the permission applies to
            Set<String> columns = layout.getTableColumns(permission.getDataset(), permission.getSchema());

            if (!CollectionUtil.isNullOrEmpty(columns)) {
                Set<String> columnInclusion = permission.getColumns();
                Set<RedactionIndex.RedactingColumnInfo> cols = new HashSet<>();
                // Each named column must be found with contains on the layout's column set; the
                // first one not found aborts the build.
                for (String inclusion : columnInclusion) {
                    // validate inclusion
                    if (columns.contains(inclusion)) {
                        cols.add(RedactionIndex.RedactingColumnInfo.builder()
                                .column(inclusion)
                                .type(permission.getScheme().getType())
                                .length(permission.getScheme().getUnmaskedChars())
                                .build());
                    } else {
                        throw new PersistenceException(inclusion + " column not found in database layout");
                    }
                }

                LOGGER.info("Adding schema:{}, dataset:{} and columns:{}", permission.getSchema(),
                        permission.getDataset(), cols);
                // An empty column list still registers the table and schema through addColumns.
                this.index.addColumns(permission.getSchema(), permission.getDataset(), cols);
            } else {
                // Failing the index keeps the table's columns from being returned unmasked.
                LOGGER.error("There are no columns found for table: {}", permission.getDataset());
                throw new PersistenceException(permission.getDataset() + " table not found in database layout");
            }
        } else {
            LOGGER.error("No layout found for permission {}", permission);
            throw new PersistenceException("No layout found for permission " + permission);
        }
    }
}
