package com.cyderel.jdbc;

/**
 * Answers Avatica JSON requests under /api/jdbc through CyderelMeta. Bound for injection in
 * CyderelWebApp; nothing is served through it yet.
 */
public class JdbcService {
}
