package com.cyderel.common.lang;

import com.cyderel.common.util.CipherUtil;

import java.io.Serializable;
import java.util.Properties;

/**
 * A principal and its secret, e.g. a database user and password.
 */
public class Credential implements Serializable {

    private static final long serialVersionUID = 1L;

    private String principal;

    private String secret;

    public Credential() {
    }

    public Credential(String principal, String secret) {
        this.principal = principal;
        this.secret = secret;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * A copy whose secret is encrypted with CipherUtil, as it is stored.
     */
    public Credential encryptedSecret() {
        return new Credential(principal, CipherUtil.getInstance().encrypt(secret));
    }

    /**
     * A new, mutable set of JDBC connection properties holding user and password.
     */
    public Properties properties() {
        Properties properties = new Properties();
        if (principal != null) {
            properties.setProperty("user", principal);
        }
        if (secret != null) {
            properties.setProperty("password", secret);
        }
        return properties;
    }
}
