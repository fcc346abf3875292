/*
 * Serializes a ValidationReport holding one item through Java object streams and checks that the
 * copy's toString still lists the item as code:message.
 */
package com.cyderel.common.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ValidationReportTest {

    /**
     * Enum constants serialize by name, so a one-constant enum is enough as a ValidationCode that
     * survives the round trip.
     */
    enum Code implements ValidationCode {
        MISSING
    }

    @Test
    void reportWithItemsSurvivesSerialization() throws Exception {
        ValidationReport report = new ValidationReport();
        report.addItem(Code.MISSING, "name is missing");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(report);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals("[MISSING:name is missing]", in.readObject().toString());
        }
    }
}
