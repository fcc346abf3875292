/*
 * Builds the user realms enabled in configuration once, when the class is loaded, and exposes them
 * both as a list sorted by order and by type. A realm is enabled when its order key is present:
 * LDAP settings yield an LdapRealm and OIDC settings an OAuthRealm. Setup failures are thrown as
 * ApplicationException during static initialization, so the first use of the class fails.
 */
package com.cyderel.ext.realm;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.Credential;
import com.cyderel.ext.realm.oauth.OAuthRealm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealmFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(RealmFactory.class);

    private final LdapRealm ldapRealm;
    private final OAuthRealm oauthRealm;

    /**
     * Declared before factory so it is already initialized when the static constructor call adds
     * realms to it.
     */
    private static final ArrayList<UserRealm> realms = new ArrayList<>();
    private static final RealmFactory factory = new RealmFactory();

    private RealmFactory() {

        Configuration conf = Configuration.instance();

        try {

            // The presence of the order key alone enables the realm, whatever its value.
            if (conf.get("security.auth.realms.ldap.order") != null) {
                ldapRealm = prepareLdapRealm(conf);
                ldapRealm.setOrder(conf.getInt("security.auth.realms.ldap.order", 999));
                realms.add(ldapRealm);
            } else {
                ldapRealm = null;
            }

            if (conf.get("security.auth.realms.oidc.order") != null) {
                oauthRealm = prepareOidcRealm(conf);
                oauthRealm.setOrder(conf.getInt("security.auth.realms.oidc.order", 999));
                realms.add(oauthRealm);
            } else {
                oauthRealm = null;
            }

            // Sorts ascending, so an ldap order of 2 and an oidc order of 1 put the OAuth realm
            // first. List.sort is stable, so equal orders keep insertion order, with LDAP ahead of
            // OAuth.
            realms.sort((o1, o2) -> o1.getOrder().compareTo(o2.getOrder()));

        } catch (UserRealmException | URISyntaxException e) {
            LOGGER.error("Exception caught while instantiating user realm factory: {}", e.getMessage());
            throw new ApplicationException(e);
        }
    }

    private OAuthRealm prepareOidcRealm(Configuration conf) throws UserRealmException {

        return new OAuthRealm(conf.getString("security.auth.realms.oidc.token-url"),
                conf.getString("security.auth.realms.oidc.client-id"),
                conf.getString("security.auth.realms.oidc.client-secret"));
    }

    private LdapRealm prepareLdapRealm(Configuration conf) throws UserRealmException, URISyntaxException {
        Credential credential = null;
        // A bind credential is built only when a bind username is configured; its password setting
        // may still be null.
        if (conf.getString("security.auth.realms.ldap.bind-dn-username") != null) {
            credential = new Credential(conf.getString("security.auth.realms.ldap.bind-dn-username"),
                    conf.getString("security.auth.realms.ldap.bind-dn-password"));
        }

        // LdapRealm rejects a null domain name with NullPointerException.
        return new LdapRealm(conf.getString("security.auth.realms.ldap.domain-name"),
                new URI(conf.getString("security.auth.realms.ldap.url")), credential);
    }

    public static RealmFactory getInstance() {
        return factory;
    }

    public List<UserRealm> getRealms() {
        // Returns the shared static list itself, so callers see the sorted order and share any
        // change made to it.
        return realms;
    }

    /**
     * Returns null for a type whose realm is not configured, and throws for any type other than
     * LDAP or OAUTH.
     */
    public UserRealm getRealm(UserRealm.Type type) throws UserRealmException {
        switch (type) {
            case LDAP:
                return ldapRealm;
            case OAUTH:
                return oauthRealm;
            default:
                throw new UserRealmException("No defined user realm found");
        }
    }

}
