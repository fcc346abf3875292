/*
 * Per-datasource driver override: a non-blank class replaces the product default, and the version
 * is reported as given.
 */
package com.cyderel.entity.datasource;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DriverConfiguration {
  private String driverVersion;
  private String driverClass;

  public DriverConfiguration(String driverVersion, String driverClass) {
    this.driverVersion = driverVersion;
    this.driverClass = driverClass;
  }
}
