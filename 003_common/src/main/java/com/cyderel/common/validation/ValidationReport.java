/*
 * Accumulates validation result items in insertion order, added one at a time or by merging
 * another report. A report holding any item counts as having errors. Callers read items through an
 * unmodifiable view.
 */
package com.cyderel.common.validation;

import com.cyderel.common.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ValidationReport implements Serializable {

	private static final long serialVersionUID = -1778478421487559816L;

	private ArrayList<ValidationResultItem> items = new ArrayList<>();

	public void addItem(ValidationResultItem item) {

		// Rejecting null keeps every stored item printable by toString.
		Objects.requireNonNull(item);
		items.add(item);
	}

	public void addItem(ValidationCode code, String msg) {

		addItem(new ValidationResultItem(code, msg));
	}

	public List<ValidationResultItem> getItems() {

		// The view is read-only but still reflects items added later.
		return Collections.unmodifiableList(items);
	}

	public ValidationReport merge(ValidationReport other) {
		Objects.requireNonNull(other);
		// Without this check, forEach over the list while adding to that same list would throw
		// ConcurrentModificationException.
		if (other == this) {
			return this;
		}
		other.items.forEach(i -> this.items.add(i));

		return this;
	}

	public boolean hasErrors() {
		return !CollectionUtil.isNullOrEmpty(items);
	}

	@Override
	public String toString() {

		return items != null ? items.toString() : "No Validation Error";
	}

}
