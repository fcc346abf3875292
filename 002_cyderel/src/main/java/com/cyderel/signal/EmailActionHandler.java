/*
 * Sends a signal's email action once the fetched grid is available. The handler keeps the
 * configured EmailAction and is used as a Consumer of DataGrid. accept forwards to handleAction,
 * which builds the message from the action's fields and, when asked, renders the grid to CSV as an
 * attachment. It then sends the message through the EmailEngine singleton after pointing that
 * engine at the SMTP service.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.DataGrid;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.ext.email.EmailAttachement;
import com.cyderel.ext.email.EmailBuilder;
import com.cyderel.ext.email.EmailEngine;
import com.cyderel.ext.email.EmailException;
import com.cyderel.ext.email.SmtpEmailService;
import com.cyderel.scheduler.CsvOutputHandler;
import com.cyderel.scheduler.ErrorHandler;
import com.cyderel.scheduler.OutputHandlerContext;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class EmailActionHandler implements SignalActionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailActionHandler.class);
    private static final String ATTACHMENT_NAME = "output.csv";
    private static final String CSV_TYPE = "text/csv";

    private EmailAction emailAction;
    private ErrorHandler errorHandler;

    public EmailActionHandler(EmailAction emailAction, ErrorHandler errorHandler) {
        this.emailAction = emailAction;
        this.errorHandler = errorHandler;
    }

    /**
     * Delegates so the handler can be passed anywhere a Consumer<DataGrid> is expected.
     */
    @Override
    public void accept(DataGrid dataGrid) {
        handleAction(dataGrid);
    }

    /**
     * Mails the action's subject and body from its from address to its to address through the
     * SMTP service (smtp.* settings); with attachOutput the grid goes along as output.csv. A failed
     * send is logged and the signal's other actions still run.
     */
    @Override
    public void handleAction(DataGrid dataGrid) {
        EmailBuilder email = new EmailBuilder()
                .from(emailAction.getFrom())
                .subject(emailAction.getSubject())
                .body(emailAction.getBody())
                .recipients(CollectionUtil.map(emailAction.getTo(), null));
        if (emailAction.isAttachOutput()) {
            EmailAttachement attachment = new EmailAttachement();
            // A new CsvOutputHandler and an empty OutputHandlerContext are created on each call,
            // so no rendering state carries over between sends.
            attachment.setContent(new CsvOutputHandler().process(dataGrid, new OutputHandlerContext()));
            attachment.setContentType(CSV_TYPE);
            attachment.setFileName(ATTACHMENT_NAME);
            email.attachment(CollectionUtil.list(attachment));
        }
        try {
            // The email service is set on the shared EmailEngine before every send, replacing
            // whatever service was set there before.
            EmailEngine.getInstance().setEmailService(SmtpEmailService.getInstance());
            EmailEngine.getInstance().send(email.build());
        } catch (EmailException e) {
            LOGGER.error("Couldn't send the signal mail to {}", emailAction.getTo(), e);
        }
    }
}
