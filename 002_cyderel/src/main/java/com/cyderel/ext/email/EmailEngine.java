/*
 * A process-wide singleton forwards each Email to the EmailService it has been given. Before
 * forwarding, it supplies the configured sender when the email names none. Both setters must run
 * before send, because send calls the service directly.
 */
package com.cyderel.ext.email;

import com.cyderel.common.util.StringUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailEngine {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailEngine.class);

	private static EmailEngine instance = new EmailEngine();

	private static final String FROM_NAME = "Cyderel Support";

	private String senderEmail;

	private EmailService emailService;

	static public EmailEngine getInstance() {
		return EmailEngine.instance;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public void setEmailService(final EmailService emailService) {
		this.emailService = emailService;
	}

	public boolean send(final Email email) throws EmailException {

		Objects.requireNonNull(email, "Email is null");

		LOGGER.info("Sending email with subject {} and recipients {}", email.getSubject(), email.getRecipients());

		// When the from address is blank, both the address and the display name are replaced. An
		// email with its own address keeps its own display name.
		if (StringUtil.isBlank(email.getFrom())) {
			email.setFrom(senderEmail);
			email.setFromName(FROM_NAME);
		}
		return this.emailService.send(email);
	}
}
