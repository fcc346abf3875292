/*
 * Supplies the schema-based extractor with an empty system-catalog list, so no schema is filtered
 * out of the layout.
 */
package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DelegatingConnection;

public class H2MetadataExtractor extends LayoutCachingSchemaMetadataExtractor {
    public H2MetadataExtractor(DelegatingConnection<?> conn) {
        super(conn);
    }

    private static final String[] SYSTEM_CATALOGS = new String[]{};

    public String[] getSystemCatalogs() {
        return SYSTEM_CATALOGS;
    }
}
