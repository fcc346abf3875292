/*
 * Sends an Email over SMTP by building an Apache Commons HtmlEmail. The single instance reads
 * host, port, SSL and credentials from Configuration when the class is first loaded. send sets the
 * server and sender, then uses either the explicit body or a classpath template with its
 * placeholders replaced, then adds recipients and attachments. Library failures are wrapped in
 * this package's EmailException.
 */
package com.cyderel.ext.email;

import com.cyderel.common.config.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;

public class SmtpEmailService implements EmailService{
	
	/**
	 * Created eagerly, so any missing SMTP setting fails when the class is first initialised
	 * rather than on first send.
	 */
	private static SmtpEmailService service = new SmtpEmailService();

	private final String hostName;
	private final Integer smtpPort;
	private final Boolean sslOnConnect;
	private final DefaultAuthenticator authentication;
	private static final String TEMPLATE_EXT = ".template";
	private static final int    BUFFER_SIZE = 8192;

	public static SmtpEmailService getInstance() {
		return service;
	}

	private SmtpEmailService() {
		Configuration config = Configuration.instance();
		// Every required key is checked before any value is read. A missing key throws
		// NullPointerException with the given message.
		Objects.requireNonNull(config.getString("smtp.host"), "SMTP config host name is null");
		Objects.requireNonNull(config.get("smtp.port"), "SMTP config port is null");
		Objects.requireNonNull(config.get("smtp.ssl"), "SMTP config SSL is null");
		Objects.requireNonNull(config.getString("smtp.auth.username"),
				"SMTP authentication username  is null");
		Objects.requireNonNull(config.getString("smtp.auth.password"),
				"SMTP authentication password is null");

		hostName = config.getString("smtp.host");
		// YAML gives an Integer and a Boolean, system properties and the environment give strings.
		smtpPort = config.getInt("smtp.port", 0);
		// Boolean.valueOf gives true only for the string "true", in any case. Any other string
		// turns SSL off.
		sslOnConnect = Boolean.valueOf(config.getString("smtp.ssl"));
		authentication = new DefaultAuthenticator(config.getString("smtp.auth.username"),
				config.getString("smtp.auth.password"));
	}
	
	@Override
	public boolean send(Email email) throws EmailException {
		
		try {
			Objects.requireNonNull(email.getRecipients(), "Recipient is null ");
	
			HtmlEmail compose = new HtmlEmail();
			compose.setHostName(this.hostName);
			compose.setSSLOnConnect(this.sslOnConnect);
	
			// With SSL on connect, the port is set as the SSL SMTP port, which takes a string.
			// Otherwise it is set as the plain SMTP port.
			if (this.sslOnConnect) {
				compose.setSslSmtpPort(this.smtpPort.toString());
			} else {
				compose.setSmtpPort(this.smtpPort);
			}
	
			compose.setAuthenticator(this.authentication);
	
			// set from email and name
			compose.setFrom(email.getFrom(), email.getFromName());
	
			// set the message subject
			compose.setSubject(email.getSubject());
	
			// An explicit body takes priority. The template is used only when the body is null.
			if (!Objects.isNull(email.getBody())) {
				compose.setHtmlMsg(email.getBody());
			} else {
				compose.setHtmlMsg(processTemplate(email.getTemplate()));
			}
	
			// Each map key is a recipient address and its value is that recipient's display name.
			for (Map.Entry<String, String> entry : email.getRecipients().entrySet()) {
				compose.addTo(entry.getKey(), entry.getValue());
			}
	
			addAttachment(compose, email);
	
			compose.send();
			
			// Reached only when compose.send() has not thrown, so any returned result is true.
			return true;
		} catch (org.apache.commons.mail.EmailException e) {
			throw new EmailException(e);
		}
	}
	
	private String processTemplate(TemplateData template) throws EmailException {
		
		String content = null;
		try {
			content = readTemplate(template.getName());
			// Place holders are read in the order of appearance and substituted in that sequence
			// with the given list of values. 
			for (int i=0; i < template.getName().getPlaceHolderList().size(); i++) {
				// String.replace substitutes every occurrence. For PASSWORD_RESET with values
				// ["Ann", "L"], each "$user" becomes "Ann" and then each "$link" becomes "L".
				// Because the passes run in order, a value containing a later placeholder is also
				// replaced.
				content = content.replace(template.getName().getPlaceHolderList().get(i),
											template.getValuesList().get(i));
			}
			return content;
		} catch(IOException | URISyntaxException e) {
			// Only the message is kept, and the original exception is not attached as the cause.
			throw new EmailException(e.getMessage());
		}
	}
	
	private String readTemplate(EmailTemplate template) throws IOException, URISyntaxException {
			
		// The template is loaded from the classpath as the enum name plus ".template", for example
		// PASSWORD_RESET.template; read as a stream, so it is found inside a jar too.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream(template.name() + TEMPLATE_EXT), StandardCharsets.UTF_8))) {
			StringBuilder contentBuilder = new StringBuilder();
			char[] buffer = new char[BUFFER_SIZE];
			int charsRead;
	
			// Reads in chunks of up to 8192 characters until read returns -1 at end of stream.
			while ((charsRead = reader.read(buffer, 0, buffer.length)) != -1) {
				contentBuilder.append(buffer, 0, charsRead);
			}
			return contentBuilder.toString();
		}
	}
	
	private void addAttachment(HtmlEmail emailObj, Email email) throws org.apache.commons.mail.EmailException {
		// A file takes precedence over in-memory content, and an entry with neither is skipped. A
		// null list adds no attachments.
		if (!Objects.isNull(email.getAttachments())) {
			for (EmailAttachement att : email.getAttachments()) {
				EmailAttachment attachment = new EmailAttachment();
				if (!Objects.isNull(att.getFile())) {
					// File attachments are referenced by absolute path and named after the file
					// itself.
					attachment.setPath(att.getFile().getAbsolutePath());
					attachment.setDisposition(att.getDisposition().value());
					attachment.setName(att.getFile().getName());
					emailObj.attach(attachment);
				} else if (!Objects.isNull(att.getContent())){
					// In-memory bytes are wrapped with their declared content type and attached
					// under the given file name, with no description.
					emailObj.attach(new ByteArrayDataSource(att.getContent(), att.getContentType()),
							att.getFileName(), null, att.getDisposition().value());
				}
			}
		}
	}

}
