/*
 * Declares no fields or methods; only the implicit default constructor exists.
 */
package com.cyderel.common.lang;

public class DAGBuilder {

}
