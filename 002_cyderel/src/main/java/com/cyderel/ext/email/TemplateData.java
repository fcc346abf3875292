/*
 * Pairs an email template with its substitution values, held either as a tag map or as an ordered
 * list. Each constructor sets only one of the two and leaves the other null.
 */
package com.cyderel.ext.email;

import java.util.ArrayList;
import java.util.Map;

public class TemplateData {

	private EmailTemplate name;

	private Map<String, String> substitutionTags;
	
	/**
	 * Entry i replaces placeholder i of the template's placeholder list when SmtpEmailService
	 * renders the template.
	 */
	private ArrayList<String> valuesList;

	public TemplateData(EmailTemplate name, Map<String, String> substitutionTags) {
		this.name = name;
		this.substitutionTags = substitutionTags;
	}
	
	public TemplateData(EmailTemplate name, ArrayList<String> valuesList) {
		this.name = name;
		this.valuesList = valuesList;
	}

	public EmailTemplate getName() {
		return name;
	}

	public void setName(EmailTemplate name) {
		this.name = name;
	}

	public Map<String, String> getSubstitutionTags() {
		return substitutionTags;
	}

	public ArrayList<String> getValuesList() {
		return valuesList;
	}

	public void setValuesList(ArrayList<String> valuesList) {
		this.valuesList = valuesList;
	}

	public void setSubstitutionTags(Map<String, String> substitutionTags) {
		this.substitutionTags = substitutionTags;
	}	
}
