/*
 * Authenticates credentials against an LDAP directory, consulting ConcurrentCache first and
 * caching each successful login. The constructor builds an optional LDAPS socket factory from the
 * configured keystore, opens one connection (bound with the service credential if given) and seeds
 * a small connection pool from it. authenticate first tries binding as the principal. If that
 * fails and a service credential and pooled connection exist, it searches the base DN for a
 * matching uid and binds again with the DN it finds. Every password check opens and closes its own
 * connection; the pool serves only the uid search.
 */
package com.cyderel.ext.realm;

import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.common.util.StringUtil;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapRealm extends UserRealm {

    private static final Logger LOGGER = LoggerFactory.getLogger(LdapRealm.class);

    /**
     * The pool starts with two connections and may grow to three.
     */
    private static final int INITIAL_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 3;

    private final URI uri;
    private final String baseDN;
    private final Credential bindDn;
    private final LDAPConnectionPool pool;
    private final SSLSocketFactory socketFactory;

    public LdapRealm(String domainName, URI uri) throws UserRealmException {
        this(domainName, uri, null);
    }

    /**
     * A null domainName or uri fails with NullPointerException before the try block. Any later
     * failure from SSL setup, connecting, binding or pool creation is logged and rethrown as
     * UserRealmException.
     */
    public LdapRealm(String domainName, URI uri, Credential bindDN) throws UserRealmException {
        Objects.requireNonNull(domainName, "Ldap domainName is null");
        Objects.requireNonNull(uri, "Ldap uri is null");

        super.type = Type.LDAP;

        try {
            this.uri = uri;
            this.baseDN = toDN(domainName);
            this.bindDn = bindDN;
            // This is null unless the URI scheme is ldaps.
            this.socketFactory = loadSSLContext(uri);

            LOGGER.info("Creating Ldap connection with uri: {}", this.uri);
            LDAPConnection ldapConn = new LDAPConnection(socketFactory, null, this.uri.getHost(), this.uri.getPort());

            if (bindDN != null) {
                LOGGER.info("Setting bindDN for Ldap connection");
                BindResult result = ldapConn.bind(bindDn.getPrincipal(), bindDn.getSecret());
                LOGGER.info("Bind response: {}", result);
            }

            LOGGER.debug("Creating Ldap connection pool with initial:{} and max:{}", INITIAL_POOL_SIZE, MAX_POOL_SIZE);
            // The pool is seeded from the connection opened above.
            this.pool = new LDAPConnectionPool(ldapConn, INITIAL_POOL_SIZE, MAX_POOL_SIZE, null, true);

        } catch (Exception e) {
            LOGGER.error("Caught exception while instantiating LdapRealm:{}", e.getMessage());
            throw new UserRealmException(e);
        }

    }

    @Override
    public boolean authenticate(Credential credential) throws UserRealmException {
        Objects.requireNonNull(credential, "credential is null");

        LDAPConnection conn = null;
        try {
            LOGGER.trace("Authenticating user {}", credential.getPrincipal());
            // A matching, unexpired cache entry returns true without touching the directory.
            if (ConcurrentCache.authenticate(credential))
                return true;

            // Borrowed before the direct bind so the search fallback can use it; if it is null,
            // the fallback is skipped and the result is false.
            conn = borrowConnection();
            if (authenticate(credential.getPrincipal(), credential.getSecret())) {
                ConcurrentCache.getInstance().put(credential.getPrincipal(),
                        new Entity(credential.getPrincipal(), credential.getSecret()));
                return true;

            } else if (bindDn == null || conn == null) {
                return false;

            } else {

                // Fallback for principals that are plain user ids: it looks anywhere under the
                // base DN for the entry whose uid equals the principal.
                SearchResult result = conn.search(baseDN, SearchScope.SUB,
                        Filter.createEqualityFilter("uid", credential.getPrincipal()));
                // Zero matches or several matches both count as failure rather than picking one
                // entry.
                if (result.getSearchEntries().size() != 1)
                    return false;

                SearchResultEntry entry = result.getSearchEntries().get(0);
                // The found DN contains '=', so getQualifiedDN passes it through unchanged.
                if (!authenticate(entry.getDN(), credential.getSecret()))
                    return false;

                // Storing a new Entity restarts this principal's cache expiry.
                ConcurrentCache.getInstance().put(credential.getPrincipal(),
                        new Entity(credential.getPrincipal(), credential.getSecret()));
                return true;
            }

        } catch (LDAPException e) {
            // Only directory errors other than bad credentials or bad DN syntax reach this point.
            LOGGER.error("Failed to authenticate user: {}", credential.getPrincipal());
            LOGGER.error("Caught exception: {}", e.getMessage());
            throw new UserRealmException("Failed to authenticate user: " + credential.getPrincipal());
        } finally {
            // Runs on every exit; conn is still null on the cache-hit return, so nothing is
            // released there.
            if (conn != null)
                pool.releaseConnection(conn);
        }
    }

    /**
     * Proves the password by opening a new connection that binds as the qualified DN; if the
     * constructor returns, the bind succeeded. Null or empty secrets fail without contacting the
     * directory.
     */
    private boolean authenticate(String dn, String secret) throws LDAPException {

        if (secret == null || secret.isEmpty())
            return false;

        LDAPConnection conn = null;

        try {
            conn = new LDAPConnection(socketFactory, null, uri.getHost(), uri.getPort(), getQualifiedDN(dn), secret);
            return true;

        } catch (LDAPException e) {
            // Invalid credentials and malformed DNs give false; any other result code, such as an
            // unreachable server, is propagated.
            if (ResultCode.INVALID_CREDENTIALS != e.getResultCode()
                    && ResultCode.INVALID_DN_SYNTAX != e.getResultCode())
                throw e;
        } finally {
            // The connection is closed even after a successful bind, since it only serves to prove
            // the password.
            ObjectUtil.closeQuitely(conn);
        }

        return false;
    }

    /**
     * Synchronized on the realm, so concurrent logins replace dead connections one at a time.
     */
    private synchronized LDAPConnection borrowConnection() throws LDAPException {

        if (pool.getCurrentAvailableConnections() <= 0 && pool.getCurrentAvailableConnections() >= pool.getMaximumAvailableConnections()) {
            return null;
        }

        // A pooled connection may have dropped since its last use, so it is checked before being
        // handed out.
        LDAPConnection conn = pool.getConnection();
        if (conn.isConnected())
            return conn;

        LOGGER.error("Removing dead connections");
        // Draws up to the pool's maximum available count of replacements, closing each dead one
        // first. If none is live, it throws LDAPException with CANCELED.
        for (int maxCount = pool.getMaximumAvailableConnections(); maxCount > 0; maxCount--) {
            conn.close();
            conn = pool.getConnection();
            if (conn.isConnected())
                return conn;
        }

        LOGGER.error("Failed to connect to LDAP");
        throw new LDAPException(ResultCode.CANCELED, "Failed to create connection with LDAP");
    }

    /**
     * Splits on dots, trims each label and prefixes dc=, so "corp.example.com" builds
     * "dc=corp,dc=example,dc=com," before the last character, the trailing comma, is removed.
     */
    private String toDN(String s) {
        StringBuilder sb = new StringBuilder();
        Arrays.stream(s.split("\\.")).map(String::trim).forEach(v -> sb.append("dc=").append(v).append(","));
        return StringUtil.removeLastChar(sb).toString();
    }

    private String getQualifiedDN(String dn) {
        Objects.requireNonNull(dn, "dn is null");
        return dn.contains("=") ? dn
                : dn + "@"
                        + Configuration.instance().getString("security.auth.realms.ldap.domain-name", "");
    }

    /**
     * Returns null for any scheme other than ldaps. Otherwise the keystore path and password must
     * both be configured, and the keystore's certificates become the trust material for the LDAPS
     * socket factory.
     */
    private SSLSocketFactory loadSSLContext(URI uri) throws UserRealmException {

        if (!StringUtil.safeEquals(uri.getScheme(), "ldaps"))
            return null;

        String path = Configuration.instance().getString("security.auth.keystore.path");
        String password = Configuration.instance().getString("security.auth.keystore.password");

        Objects.requireNonNull(path,
                "for LDAPS configuration keytool configuration required; Keytool path is null");
        Objects.requireNonNull(password,
                "for LDAPS configuration keytool configuration required; Keytool password is null");

        try {
            LOGGER.debug("Setting up SSL Context factory");
            FileInputStream is = new FileInputStream(path);
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keystore);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLUtil sslUtil = new SSLUtil(trustManagers);
            return sslUtil.createSSLSocketFactory();

        } catch (Exception e) {
            LOGGER.error("Exception caught while loading SSL context factory:{}", e.getMessage());
            throw new UserRealmException(e);
        }
    }

}
