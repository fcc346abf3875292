/*
 * Masks the cells of a query result, one column position at a time. The constructor matches the
 * query's column references against the redaction index once and maps each affected header
 * position to its redaction rule. maskCellValue is then called for each cell with that position.
 * It returns the value unchanged, a partly starred string, or the fixed REDACT_STRING_CHAR
 * placeholder. Positions are zero-based indexes into the copied header array, so callers must pass
 * cells in the header's column order.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.entity.policy.FixedRedactionPolicy;

import java.sql.SQLDataException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ColumnValueRedactor {

    /**
     * Returned in place of any masked non-String value, and of any string whose mask would cover
     * all of it, so the real length is not shown.
     */
    public static final String REDACT_STRING_CHAR = "*****";

    private String[] header;

    private References references;

    private RedactionIndex redactionIndex;

    private Map<Integer, RedactionIndex.RedactingColumnInfo> maskedColumnIndexes;

    public ColumnValueRedactor(String[] header, References references, RedactionIndex redactionIndex)
            throws SQLDataException {
        this.references = references;
        this.redactionIndex = redactionIndex;
        // The header is copied so that later changes to the caller's array cannot shift the
        // indexes computed below.
        this.header = Arrays.copyOf(header, header.length);
        // Must run after references, redactionIndex and header are set; a redacted column that is
        // missing from the header makes construction fail with SQLDataException.
        maskedColumnIndexes = getRedactableColumnIndex();
    }

    public Object maskCellValue(int index, Object val) {

        if (this.maskedColumnIndexes.containsKey(index)) {

            RedactionIndex.RedactingColumnInfo columnInfo = this.maskedColumnIndexes.get(index);

            if (val instanceof String) {
                String value = (String) val;
                if (columnInfo.getType().equals(FixedRedactionPolicy.RedactionType.FULL)) {
                    // Masking the whole length always meets the >= check in maskCharacters, so
                    // FULL gives "*****" whatever the input length.
                    return this.maskCharacters(value, value.length(), true);
                } else if (columnInfo.getType().equals(FixedRedactionPolicy.RedactionType.START)) {
                    // Mask from the start for RedactionType.START; the length is the unmasked count
                    return this.maskCharacters(value, value.length() - columnInfo.getLength(), true);
                } else {
                    // Mask from the end for any other redaction type
                    return this.maskCharacters(value, value.length() - columnInfo.getLength(), false);
                }
            } else {
                // Non-String values, including null, are replaced whole, because partial masking
                // works only on characters.
                return REDACT_STRING_CHAR;
            }
        } else {
            return val;
        }
    }

    private Map<Integer, RedactionIndex.RedactingColumnInfo> getRedactableColumnIndex() throws SQLDataException {
        Map<Integer, RedactionIndex.RedactingColumnInfo> maskedColumnIndexes = new HashMap<>();

        if (!CollectionUtil.isNullOrEmpty(this.references.getColumnRefs())) {
            for (ColumnReference cr : this.references.getColumnRefs()) {
                TableReference tr = cr.tableRef();
                RedactionIndex.RedactingColumnInfo info = redactionIndex.hasColumnRedaction(cr.name(), tr.name(), tr.schema());

                if (info != null) {
                    // The alias is looked up before the name because the header holds what the
                    // query projected; the match is exact String equality on the header entries.
                    int index = ((ColumnSymbol) cr).alias() != null ?
                            Arrays.asList(header).indexOf(((ColumnSymbol) cr).alias()) :
                            Arrays.asList(header).indexOf(cr.name());

                    if (index < 0) {
                        throw new SQLDataException(cr.name() + " not found in resultset");
                    }

                    maskedColumnIndexes.put(index, info);
                    // A join may return several columns of that name, and the refs do not say which
                    // one is this table's, so each of them is masked.
                    for (int i = index + 1; i < header.length; i++) {
                        if (header[i].equals(header[index])) {
                            maskedColumnIndexes.put(i, info);
                        }
                    }
                }
            }
        }
        return maskedColumnIndexes;
    }

    /**
     * Stars numberOfCharactersToMask characters at one end. For example, "123456789" with 5 from
     * the start gives "*****6789", and with 5 from the end gives "1234*****". A count of zero or
     * less leaves the input unchanged.
     */
    public String maskCharacters(String input, int numberOfCharactersToMask, boolean maskFromStart) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        int length = input.length();

        // If the number of characters to mask is greater than or equal to the length, return REDACT_STRING_CHAR
        if (numberOfCharactersToMask >= length) {
            return REDACT_STRING_CHAR;
        }

        StringBuilder maskedStringBuilder = new StringBuilder(input);

        if (maskFromStart) {
            for (int i = 0; i < numberOfCharactersToMask; i++) {
                maskedStringBuilder.setCharAt(i, '*');
            }
        } else {
            for (int i = length - numberOfCharactersToMask; i < length; i++) {
                maskedStringBuilder.setCharAt(i, '*');
            }
        }

        return maskedStringBuilder.toString();
    }
}
