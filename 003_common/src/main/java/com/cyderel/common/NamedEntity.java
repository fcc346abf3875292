/*
 * Identifies an object by its name alone: equals, hashCode and toString all read only the name,
 * which may be null, and two null names are equal.
 */
package com.cyderel.common;

import java.util.Objects;

/**
 * Anything identified by a name alone; two entities with the same name are equal.
 */
public class NamedEntity implements NameAware {

    private String name;

    public NamedEntity(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() rather than instanceof makes a subclass instance unequal to a NamedEntity of
        // the same name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(name, ((NamedEntity) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
