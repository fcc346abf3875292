/*
 * Loads and saves Java KeyStore files, logging each step and rethrowing any failure after logging
 * it. loadKeystore reads an existing file, or for a JKS type with no file returns an empty
 * keystore that storeKeystore can later write out; getCertAlias derives an alias from a
 * certificate file name.
 */
package com.cyderel.cli.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtil {

	public static String getCertAlias(String cert) {
		// Drops the last extension: "server.crt" gives "server" and "a.b.pem" gives "a.b"; ".pem"
		// has its dot at index 0, so it is returned whole.
		return cert.indexOf(".") > 0 ? cert.substring(0, cert.lastIndexOf(".")) : cert;
	}

	public static KeyStore loadKeystore(String keyStoreFile, String keystorePassword, String keystoreType)
			throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {

		LOGGER.info("Loading keystore: {} of type: {}", keyStoreFile, keystoreType);

		InputStream inputStream = null;
		try {
			File file = new File(keyStoreFile);
			KeyStore keystore = KeyStore.getInstance(keystoreType);

			if (file.exists() && file.isFile()) {
				LOGGER.debug("Keystore already exist: {}, Loading existing certificates.", keyStoreFile);
				inputStream = new FileInputStream(file);
				keystore.load(inputStream, keystorePassword.toCharArray());
				LOGGER.debug("Keystore loaded with existing certificates and keys");
			} else {
				// Only JKS may start empty; any other type without a file fails here.
				if (!keystoreType.equalsIgnoreCase("JKS"))
					throw new FileNotFoundException("Keystore file not found :" + keyStoreFile);

				LOGGER.debug("Keystore NOT found, loading NULL");
				// An empty keystore still needs load(null, null) to be initialised, or later calls
				// on it throw KeyStoreException.
				keystore.load(null, null);
			}
			return keystore;

		} catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
			LOGGER.error("Failed to read keystore:{} error: ", keyStoreFile, e);
			throw e;
		} finally {
			// Runs on success and failure alike, so the file handle is released.
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	public static void storeKeystore(KeyStore keystore, String keyStoreFile, String keystorePassword)
			throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
		LOGGER.info("Storing keystore at : {}", keyStoreFile);
		// Creates the file or truncates an existing one before the keystore is written.
		try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
			keystore.store(out, keystorePassword.toCharArray());
		} catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
			LOGGER.error("Failed to write keystore:{} error:", keyStoreFile, e);
			throw e;
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreUtil.class);

}
