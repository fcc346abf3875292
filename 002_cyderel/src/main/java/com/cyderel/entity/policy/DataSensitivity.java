package com.cyderel.entity.policy;

import com.cyderel.common.util.CollectionUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The types of sensitivity levels for organizational data.
 */
public enum DataSensitivity implements Serializable {
  /**
   * Data intended for general - public consumption. This data has (or should have) no known security
   * impact on the organization if it was disclosed to unauthorized entities. There are no
   * restrictions on which people have access to this type.
   */
  PUBLIC("PUBLIC"),

  /**
   * This designation is for data that should only be shared with or potentially generally available
   * to employees within the organization as well as authorized third parties.
   */
  INTERNALLY_PUBLIC("INTERNALLY_PUBLIC"),

  /**
   * Confidential data requires the highest degree of trust and privacy and is for information
   * intended for authorized use only.
   */
  CONFIDENTIAL("CONFIDENTIAL"),

  /**
   * This term is generally used for data protected by government regulations, standards, or laws.
   * Data under these protections would include things like ITAR data, classified military or
   * government data, or highly sensitive PII, like social security numbers and other information
   * protected by PCI, and others.
   */
  HIGHLY_CONFIDENTIAL("HIGHLY_CONFIDENTIAL");

  private String val;

  /**
   * Each constant passes its own name, so value() and name() return the same string.
   */
  DataSensitivity(String v) {
    this.val = v;
  }

  public String value() {
    return this.val;
  }

  /**
   * Every constant, gathered into a set via CollectionUtil.
   */
  public static final Set<DataSensitivity> valueSet() {
    return CollectionUtil.set(DataSensitivity.values());
  }

  /**
   * Uses name(), not value(). This matches value() only while every constant passes its own name.
   * A constant with a different string would make the two disagree.
   */
  public static final Set<String> stringValueSet() {
    return Arrays.stream(DataSensitivity.values()).map(v -> v.name()).collect(Collectors.toSet());
  }
}
