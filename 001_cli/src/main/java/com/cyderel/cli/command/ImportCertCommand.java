/*
 * Imports one or more X.509 certificate files as trusted entries into a JKS keystore. call() first
 * applies the -KP and -K overrides to the default password and path, loads the keystore with them,
 * adds every certificate found in each listed file, and only then writes the keystore back with
 * the same password. Any failure is logged and turned into status 1, and because storing comes
 * last, a failure before that point writes nothing.
 */
package com.cyderel.cli.command;

import com.cyderel.cli.util.KeyStoreUtil;
import com.cyderel.common.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "cert", description = "Import certificate to keystore")
public class ImportCertCommand implements Callable<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportCertCommand.class);
    /**
     * Resolved from the parent of the current working directory, e.g. running from /opt/app/bin
     * gives /opt/app/cyderel, with no file extension.
     */
    private String keystorePath = new File(System.getProperty("user.dir")).getParent() + File.separator + "cyderel";
    /**
     * Default keystore password, replaced by -KP when given; the same value opens the keystore and
     * protects it when stored.
     */
    private String password = "cyderel";

    /**
     * With split on a space, one quoted argument such as "a.pem b.pem" yields two list entries;
     * the option can also be repeated.
     */
    @CommandLine.Option(
            names ={"-certificate","-C"},
            split = " ",
            description = "path of certificate to be imported"

    )
    private List<String> certificates;

    @CommandLine.Option(names ={"-keystorePassword","-KP"},
            description = "password to store certificate / password of pkcs12 file you are importing"
    )
    private String keyStorePassword;

    @CommandLine.Option(names ={"-keystore","-K"},
            description = "Keystore location path with name to save keystore"
    )
    private String keystore;

    @Override
    public Integer call() throws Exception {

        try {
            // Without a -C option the list stays null; the NullPointerException is caught below
            // and the command returns 1.
            Objects.requireNonNull(certificates, "No Certificates to import");
            LOGGER.info("Executing: Import -> cert");
            password = Objects.requireNonNullElse(keyStorePassword, password);
            keystorePath = Objects.requireNonNullElse(keystore, keystorePath); // a given -K is the keystore read and written
            KeyStore keyStore = loadKeyStore();
            LOGGER.debug("JKS keystore loaded successfully :{}", keystorePath);

            for (String cert : certificates) {
                // Blank entries, such as those from doubled spaces in a split value, are skipped
                // instead of failing the whole import.
                if(!StringUtil.isBlank(cert)){
                    addCertToKeystore(cert.trim(), keyStore);
                }else{
                    LOGGER.info("Found Null cert; Ignoring");
                }
            }

            LOGGER.info("KeyStore loaded successfully :{}", keystorePath);
            KeyStoreUtil.storeKeystore(keyStore, keystorePath, password);
            return 0;

        }catch (Exception e){
            LOGGER.error("Failed to add certificate to keystore", e);
            return 1;
        }

    }

    /**
     * Parses each file with the X.509 factory; any parse, read or keystore error is logged and
     * rethrown, so one bad file aborts the import before anything is stored.
     */
    private void addCertToKeystore(String cert, KeyStore keyStore) throws CertificateException, IOException, KeyStoreException {
        LOGGER.info("Adding cert :{}", cert);
        try (FileInputStream fileInputStream = new FileInputStream(cert);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
            // A file may hold several concatenated certificates, parsed one after another; the first
            // goes under the alias derived from the file path, the next ones under that alias with
            // -2, -3, ... appended.
            int count = 0;
            while (bufferedInputStream.available() > 0) {
                Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(bufferedInputStream);
                keyStore.setCertificateEntry(KeyStoreUtil.getCertAlias(cert) + (++count > 1 ? "-" + count : ""), certificate);
            }
            LOGGER.info("Certificate added successfully :{}", cert);
        }catch (CertificateException| IOException| KeyStoreException e){
            LOGGER.error("Failed to add cert :{} to ketstore", cert, e);
            throw e;
        }
    }

    /**
     * Reads keystorePath and password as call() left them, so it must run after the overrides are
     * applied.
     */
    public KeyStore loadKeyStore() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        return KeyStoreUtil.loadKeystore(keystorePath, password, "JKS");
    }

}
