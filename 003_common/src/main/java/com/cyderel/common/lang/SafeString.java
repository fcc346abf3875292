/*
 * Wraps a string so that toString never prints it, while Jackson reads and writes the bare value.
 * Equality compares content with another SafeString or with a plain String.
 */
package com.cyderel.common.lang;

import com.cyderel.common.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public final class SafeString  {

	@JsonDeserialize
	private String val;
	
	
	public SafeString(String value) {
		this.val = value;
	}
	
	@JsonValue
	public String content() {
		return val;
	}
	
	public boolean isBlank() {
		return StringUtil.isBlank(val);
	}
	

	
	@Override
	public String toString() {
		return "SafeString";
	}
	
	@Override
	public int hashCode() {
		return val != null ? val.hashCode() : 0;
	}
	
	/**
	 * A null content equals nothing but the same instance. Equality with a String holds only in
	 * this direction, since String.equals rejects a SafeString.
	 */
	@Override
	public boolean equals(Object obj) {

		if(this == obj) {
			return true;
		}
		
		if(obj == null) {
			return false;
		}
		
		String content = null;
		if(obj instanceof SafeString) {
			content = ((SafeString)obj).content();
		} else if(obj instanceof String) {
			content = (String)obj;
		} else {
			return false;
		}
		
		if(val != null) {
			return val.equals(content);
		}
		return false;
	}
	
	
}
