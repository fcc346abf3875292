/*
 * Fills a single Email through chained setter calls, each of which returns the builder.
 */
package com.cyderel.ext.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmailBuilder {

	/**
	 * There is one Email per builder. build() returns this same instance, so calls made after
	 * build() still change it.
	 */
	private Email email = new Email();

	public EmailBuilder category(EmailCategory category) {
		email.setCategory(category);
		return this;
	}

	public EmailBuilder from(String fromEmail) {
		email.setFrom(fromEmail);
		return this;
	}

	public EmailBuilder subject(String subject) {
		email.setSubject(subject);
		return this;
	}

	public EmailBuilder body(String body) {
		email.setBody(body);
		return this;
	}

	public EmailBuilder attachment(List<EmailAttachement> attachments) {
		email.setAttachments(attachments);
		return this;
	}

	public EmailBuilder recipients(Map<String, String> recipients) {
		email.setRecipients(recipients);
		return this;
	}

	/**
	 * This form stores the placeholder values as a map of tags.
	 */
	public EmailBuilder template(EmailTemplate name, Map<String, String> params) {
		email.setTemplate(new TemplateData(name, params));
		return this;
	}

	/**
	 * This form stores values by position. SmtpEmailService reads value i for the template's
	 * placeholder i, so the values must follow the order of the placeholders.
	 */
	public EmailBuilder template(EmailTemplate name, ArrayList<String> params) {
		email.setTemplate(new TemplateData(name, params));
		return this;
	}

	public Email build() {
		return email;
	}
}
