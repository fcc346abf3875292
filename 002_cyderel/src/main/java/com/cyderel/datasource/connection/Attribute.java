/*
 * Pairs a name with a typed value, rejecting a null for either at construction, and exposes both
 * only through getters.
 */
package com.cyderel.datasource.connection;

import java.util.Objects;

public class Attribute<T> {
	private String name;
	private T val;
	
	public Attribute(String name, T val) {
		Objects.requireNonNull(name, "attribute name is null");
		Objects.requireNonNull(val, "attribute value is null");
		this.name = name;
		this.val = val;
	}

	@Override
	public String toString() {
		return Attribute.class.getSimpleName() + 
			   "{name=" + name +
			   ", value=" + val +
			   "}";}

	public String getName() {
		return name; }

	public T getVal() {
		return val; }
	
}
