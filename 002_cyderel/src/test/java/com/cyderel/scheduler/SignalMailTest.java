package com.cyderel.scheduler;

import static com.cyderel.Api.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.Api;
import com.cyderel.TestServer;
import com.cyderel.signal.Signal;
import com.cyderel.signal.SignalGenerator;
import com.icegreen.greenmail.junit5.GreenMailExtension;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A signal made through HTTP on the PostgreSQL datasource, due at the next minute, goes through one
 * run of the master scheduler (over the server's store) and lands as one mail with its rows
 * attached in GreenMail. The scheduler's executor runs each task at once and keeps the delay it was
 * given, so the test does not wait for the minute.
 */
class SignalMailTest {

    /**
     * TestServer.smtp supplies the GreenMail extension that receives the mails the server sends;
     * the tests wait on it and read its messages.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = TestServer.smtp();

    /**
     * Fails with the response body as the message on any status other than 200, so a refused call
     * shows the server's reason.
     */
    private static String ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Posts a PostgreSQL datasource with unrestricted access and returns the id field of the
     * stored answer.
     */
    private static String pgDatasource(String token) throws Exception {
        return Api.JSON.readTree(ok(call("POST", "/api/datasource", token, Map.of("name", "pg",
                "connectionString", "jdbc:postgresql://127.0.0.1:5432/postgres", "system", "POSTGRESQL",
                "unrestrictedAccess", true, "driverSettings", Map.of("driverVersion", "42.7.4"),
                "credential", Map.of("principal", "postgres", "secret", "x"))))).get("id").asText();
    }

    @Test
    void dueSignalMailsItsRowsOnce() throws Exception {
        String token = Api.login("admin", "cyderel");
        String dsId = pgDatasource(token);
        // attachOutput true makes the query rows arrive as a CSV attachment, which the test reads
        // back from the last mail part.
        ok(call("POST", "/api/signal", token, Map.of("name", "rows", "datasourceId", dsId,
                "credential", Map.of("principal", "postgres", "secret", "x"),
                "fetch", Map.of("command", "SELECT n, 'r' || n AS label FROM generate_series(1, 3) AS n"),
                "dispatchFrequency", "1",
                "emailActions", List.of(Map.of("from", "signals@cyderel.test", "to", "dba@cyderel.test",
                        "subject", "three rows", "body", "<p>see attached</p>", "attachOutput", true)))));

        List<Long> delays = new CopyOnWriteArrayList<>();
        // One worker thread; schedule records each requested delay in milliseconds, then runs the
        // task with no delay at all.
        ScheduledThreadPoolExecutor atOnce = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                delays.add(unit.toMillis(delay));
                return super.schedule(task, 0, unit);
            }
        };
        new MasterScheduler(new TaskSupplier(), atOnce).run();

        // A single recorded delay means this run scheduled exactly one task.
        assertEquals(1, delays.size());
        // The delay runs to the next minute, so it lies above zero and at most 60 000 ms; at
        // 10:00:20, for example, it would be 40 000.
        assertTrue(delays.get(0) > 0 && delays.get(0) <= 60_000, delays.toString());
        assertTrue(MAIL.waitForIncomingEmail(20_000, 1));
        // Shutting down lets the queued task finish, and awaiting termination before counting
        // messages ensures no second mail is still being sent when the count is taken.
        atOnce.shutdown();
        assertTrue(atOnce.awaitTermination(20, TimeUnit.SECONDS));
        MimeMessage[] mails = MAIL.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("three rows", mails[0].getSubject());
        assertEquals("dba@cyderel.test", mails[0].getAllRecipients()[0].toString());
        // parsed from the raw source: getContent() would meet the server's javax.mail handlers
        Multipart parts = new MimeMultipart(mails[0].getDataHandler().getDataSource());
        // The attachment is the last part, after the body.
        BodyPart csv = parts.getBodyPart(parts.getCount() - 1);
        assertEquals("output.csv", csv.getFileName());
        // A header row from the column names, then one CRLF-terminated row per generated number.
        assertEquals("n,label\r\n1,r1\r\n2,r2\r\n3,r3\r\n",
                new String(csv.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void signalRunsAgainAfterAFailedRun() throws Exception {
        // Jackson builds the Signal straight from the map without going through HTTP; here the
        // actions list comes under the key actions, not the emailActions used by the REST calls.
        Signal signal = Api.JSON.convertValue(Map.of("id", "retry", "datasourceId", pgDatasource(Api.login("admin", "cyderel")),
                "credential", Map.of("principal", "postgres", "secret", "x"),
                "fetch", Map.of("command", "SELECT n FROM signal_table_not_there"),
                "actions", List.of(Map.of("from", "signals@cyderel.test", "to", "dba@cyderel.test",
                        "subject", "second run", "body", "<p>rows</p>"))), Signal.class);
        // The same generator runs both times, so whatever the failed run leaves behind must not
        // stop the second one.
        SignalGenerator generator = new SignalGenerator(signal);
        generator.run();
        // the query fails, so nothing is sent; the next run has a query that works
        signal.getFetch().setCommand("SELECT 1 AS n");
        generator.run();
        assertTrue(MAIL.waitForIncomingEmail(20_000, 1));
        // The first run sent nothing, so the mail found here comes from the second run.
        assertEquals("second run", MAIL.getReceivedMessages()[0].getSubject());
    }
}
