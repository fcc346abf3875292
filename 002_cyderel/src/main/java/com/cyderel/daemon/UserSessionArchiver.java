/*
 * Moves inactive user sessions older than a grace period out of persistence and appends them to a
 * monthly CSV file in the data directory. deploy reads the grace days from configuration and hands
 * one archiver to the global thread pool with a one-day delay. run loads every session, filters
 * it, writes the rows and only then deletes those sessions. If the write throws, the deletion is
 * skipped, so no session is removed without first being written.
 */
package com.cyderel.daemon;

import com.cyderel.bootstrap.Cyderel;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.GlobalThreadpool;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.entity.user.UserSession;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.persistence.ops.UserOps;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSessionArchiver implements Runnable {
	private static final Logger LOGGER 		= 	LoggerFactory.getLogger(UserSessionArchiver.class);
	private static final String NEWLINE		=	"\n";
	private static final String[] HEADERS	=	new String[]{"session_id", "user_id", "authorized_as", "ctime"};
	/**
	 * Default grace in days, used when the configuration key is absent.
	 */
	private static final int GRACE_PERIOD	=	14;
	private final int graceDays;
	
	public UserSessionArchiver(int graceDays) {
		this.graceDays = graceDays;
	}
	
	public final static void deploy() {
		LOGGER.info("Deploying user session archiver");
		int graceDays = Configuration.instance().getInt(ConfigKeys.SESSION_ARCHIVER_GRACE_PERIOD, GRACE_PERIOD);
		UserSessionArchiver archiver = new UserSessionArchiver(graceDays);
		GlobalThreadpool.instance().schedule(archiver, 1L, TimeUnit.DAYS);}
	
	@Override
	public void run() {
		try {
			LOGGER.info("Starting session archival process");
			Path archivePath = getArchive();
			LOGGER.info("writing session archive to {}", archivePath.toString());
			List<UserSession> userSessions = getAllSessions();
			// Returning here means no archive file is created or touched.
			if (CollectionUtil.isNullOrEmpty(userSessions)) {
				LOGGER.info("No sessions found for archival");
				return;
			}
			//Archival only performed for inactive sessions
 			long graceMills = getGracePeriodMills();
 			// With 14 grace days, a session qualifies only if it is inactive and its ctime is more
 			// than 1,209,600,000 ms before now; the current time is read again for each session.
 			List<UserSession> archiveSession = userSessions.stream().filter(session -> !session.isActive())
 					.filter(session -> session.getCtime() < System.currentTimeMillis() - graceMills)
 					.collect(Collectors.toList());
 			// The write must come before the delete, because a write failure throws and skips the
 			// deletion.
 			writeToFile(archivePath, archiveSession);
 			deleteUserSessions(archiveSession);
 			LOGGER.info("Finished session archival process");
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the scheduled task ends normally.
			LOGGER.error("Exception caught during session archival; aborting...", e);
		}
	}
	
	/**
	 * Deletes one token at a time, so a failure partway leaves the earlier deletions in place; the
	 * exception is rethrown to run.
	 */
	void deleteUserSessions(List<UserSession> sessions) throws PersistenceException {
		try {
			for (UserSession s : sessions) {
				userOps().deleteUserSession(s.getToken());
			}}
			
		catch (PersistenceException e) {
			LOGGER.error("Unexpected exception caught while deleting user sessions:{}", e.getMessage());
			throw e;
		}}
	
	/**
	 * Opens in append mode, so repeated runs add rows to the same file; an empty list on an
	 * existing file writes nothing.
	 */
	void writeToFile(Path path, List<UserSession> sessions) throws IOException {
		Objects.requireNonNull(path, "archive path is null");
		//Checked before opening, since the writer creates the file
		boolean archiveExists = path.toFile().exists();
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(path.toFile(), true))) {
			//Add row headers if file does not exist
			if (!archiveExists) {
				LOGGER.debug("Session archive does not exist with name: {}", path.toString());
				// The header line is the Arrays.toString form of HEADERS, brackets and spaces
				// included.
				writer.write(Arrays.toString(HEADERS));
			}
			//write rows
			for (UserSession s : sessions) {
				// Each row is preceded by a newline rather than followed by one, so the file never
				// ends with a newline.
				writer.write(NEWLINE);
				writer.write(serialize(s, ','));
			} 
			writer.flush();
		} catch (IOException e) {
			LOGGER.error("Caught exception while writing to session archive:{}", e.getMessage());
			throw e;
		}
	}
	
	List<UserSession> getAllSessions() throws PersistenceException {
		return userOps().getAllUsersSessions(); }
	
	/**
	 * Fields follow HEADERS order and are joined without quoting or escaping.
	 */
	String serialize(UserSession s, char delimiter) {
		StringBuilder sb = new StringBuilder();
		return sb.append(s.getToken())
				 .append(delimiter)
				 .append(s.getUserId())
				 .append(delimiter)
				 .append(s.getAuthorizedAs())
				 .append(delimiter)
				 .append(s.getCtime())
				 .toString();}
	
	/**
	 * Constructs file path for archive
	 */
	Path getArchive() {
		//File name
		String archiveName = "sarc-" + LocalDate.now().getMonth().name()+ ".csv";
		// The name uses only the month, so every run in a month appends to one file, such as
		// sarc-MARCH.csv.
		return Path.of(getDataDirLocation().toString(), archiveName); }
	
	Path getDataDirLocation() {
		return Cyderel.getEnv().getDataDir(); }
	
	private UserOps userOps() {
		return PersistenceServiceFactory.getPersistenceService()
				.userOps(); }
	
	private long getGracePeriodMills() {
		// The 24L makes the product long, so large day counts do not overflow int; 14 days gives
		// 1,209,600,000.
		return graceDays * 24L * 60 * 60 * 1000; } //days -> hours -> min -> sec -> milliseconds
	
}
