package com.cyderel.ext.email;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One email to send. Either body or template gives the content (body wins when both are set).
 */
@Data
public class Email {

	private EmailCategory category;

	private String from;

	private String fromName;

	private String subject;

	private String body;

	/**
	 * Recipient address to display name.
	 */
	private Map<String, String> recipients;

	private List<EmailAttachement> attachments;

	private TemplateData template;
}
