/*
 * Marks a dataset together with two column-name sets as a permission of type REGEX; Lombok
 * generates the accessors, the builder and both constructors.
 */
package com.cyderel.entity.policy;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegexPermissionModel implements Permission {

  private String dataset;
  private Set<String> allButTheseColumns;
  private Set<String> onlyTheseColumns;
  
  @Override
  public PermissionType type() {
    return PermissionType.REGEX;
  }
}
