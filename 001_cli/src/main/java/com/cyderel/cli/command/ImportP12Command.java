/*
 * Copies the private keys and their certificate chains from a PKCS12 file into a JKS keystore.
 * call() resolves the keystore password and path from -KP and -K, opens the PKCS12 with its own
 * password (empty if -P12P is absent), loads the JKS, copies every key entry and stores the JKS
 * back under the keystore password. Each checked failure is logged and returns status 1, and
 * nothing is written unless all entries were copied.
 */
package com.cyderel.cli.command;

import com.cyderel.cli.util.KeyStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "p12", description = "Import P12 to keystore")
public class ImportP12Command implements Callable<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportP12Command.class);
    /**
     * Default JKS password; -KP replaces it, and it then opens the JKS, protects every imported
     * key and protects the stored file.
     */
    private String password = "cyderel";
    /**
     * Ends in cyderel.jks, unlike ImportCertCommand's path without an extension, so the two
     * commands read and write different files.
     */
    String keystorePath = new File(System.getProperty("user.dir")).getParent() + File.separator + "cyderel" +".jks";

    @CommandLine.Option(
            names ={"-pkcs12","-P12"},
            description = "path of PKCS12 file to be import"

    )
    private String pkcs12;

    @CommandLine.Option(
            names ={"-pkcs12Pass","-P12P"},
            description = "P12 file password"
    )
    private String pkcs12Password;

    @CommandLine.Option(
            names ={"-keystorePassword","-KP"},
            description = "password for keystore to store certificate / password of pkcs12 file you are importing"
    )
    private String keyStorePassword;

    @CommandLine.Option(
            names ={"-keystore","-K"},
            description = "Keystore location path with name to save keystore"
    )
    private String keystore;

    @Override
    public Integer call() throws Exception {
        LOGGER.info("Executing Sub-Command : Import -> P12");
        password = Objects.requireNonNullElse(keyStorePassword, password);
        keystorePath = Objects.requireNonNullElse(keystore, keystorePath); // a given -K is the keystore read and written
        // Sits outside the try, so a missing -P12 option ends call() with a NullPointerException
        // handed to picocli rather than a logged status.
        Objects.requireNonNull(pkcs12, "No P12 file to import");

        try {
            // An absent -P12P becomes an empty password, used both to open the file and to recover
            // each key below.
            String passwordP12 = Objects.requireNonNullElse(pkcs12Password, "");
            KeyStore p12Store =  loadP12(pkcs12,passwordP12, "pkcs12");
            LOGGER.debug("P12 keystore loaded successfully :{}", pkcs12);

            KeyStore jksStore =  loadKeyStore();
            LOGGER.debug("JKS keystore loaded successfully :{}", keystorePath);

            loadP12ToKeyStore(p12Store, passwordP12, jksStore);
            LOGGER.info("KeyStore added key and certs successfully :{}", keystorePath);
            KeyStoreUtil.storeKeystore(jksStore, keystorePath, password);
            return 0;

        }catch (UnrecoverableKeyException e){
            LOGGER.error("Failed to Import P12 file, Unrecoverable Key", e);
            return 1;
        }
        catch (NoSuchAlgorithmException e){
            LOGGER.error("Failed to Import P12 file, Algorithm Exception", e);
            return 1;
        }
        catch (CertificateException e){
            LOGGER.error("Failed to Import P12 file, Certificate Exception", e);
            return 1;
        }
        catch (KeyStoreException | IOException e){
            LOGGER.error("Failed to Import P12 file", e);
            return 1;
        }
    }

    /**
     * Walks every alias of the PKCS12 store and copies only key entries with their chains,
     * skipping entries without a key. Each key is recovered with the PKCS12 password and
     * re-protected with the keystore password field.
     */
    private void loadP12ToKeyStore(KeyStore p12Store, String passwordP12, KeyStore jksStore)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        Enumeration<String> aliases = p12Store.aliases();
        try{
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (p12Store.isKeyEntry(alias)) {
                    LOGGER.info("Adding key for alias :{}", alias);
                    Key key = p12Store.getKey(alias, passwordP12.toCharArray());
                    Certificate[] chain = p12Store.getCertificateChain(alias);
                    LOGGER.info("Setting Key and Chain certificates for alias :{}", alias);
                    // On an alias clash five random letters or digits are appended without a
                    // separator, e.g. mykey becomes something like mykeyQ7x2A, so the existing
                    // entry is kept.
                    if(jksStore.containsAlias(alias)){
                        alias = alias + RandomStringUtils.random(5, true, true);
                    }
                    jksStore.setKeyEntry(alias, key, password.toCharArray(), chain);
                }
            }

        }catch (KeyStoreException| UnrecoverableKeyException| NoSuchAlgorithmException e){
            // Only the message is logged here; call() logs the rethrown exception again with its
            // stack trace.
            LOGGER.error("Failed to load P12 key/certs in keystore :{}", e.getMessage());
            throw e;
        }
    }

    public KeyStore loadKeyStore() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        return KeyStoreUtil.loadKeystore(keystorePath, password, "JKS");
    }

    /**
     * The password parameter shadows the keystore password field; a missing file fails here with a
     * message naming the path.
     */
    public KeyStore loadP12(String location, String password, String storeType) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        if(!new File(location).exists()){
            throw new FileNotFoundException("P12 file not found :" + location);
        }
        return KeyStoreUtil.loadKeystore(location, password, storeType);
    }

}
