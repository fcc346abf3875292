package com.cyderel.common.util;

/**
 * Validates IPv4 and IPv6 address strings; hands on to commons-validator.
 */
public class InetAddressValidator {

    private static final InetAddressValidator INSTANCE = new InetAddressValidator();

    public static InetAddressValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String address) {
        return org.apache.commons.validator.routines.InetAddressValidator.getInstance().isValid(address);
    }
}
