/*
 * Resource names used in responses; some are lowercase identifiers and others readable labels such
 * as "Access Policy".
 */
package com.cyderel.web.rest;

public interface Resource {

  String USER = "user";
  String USER_GROUP = "usergroup";
  String PRIVILEGE = "Access Policy";
  String DATASOURCE = "datasource";
  String RESTSOURCE = "restsource";
  String BOOKMARK = "Bookmark";
  String SIGNAL = "signal";
  String DATA_SENSITIVITY = "Data Sensitivity";
  String SAML_CONFIG = "SAML Configuration";
  String WIDGET = "Widget";
}
