/*
 * Serializable marker for cluster messages; Jackson stores the concrete class name under "@type".
 */
package com.cyderel.cluster;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@type")
public interface DataFrame extends Serializable {}
