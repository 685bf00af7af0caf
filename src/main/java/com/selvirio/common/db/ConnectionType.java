package com.selvirio.common.db;

/**
 * The kinds of database connection the data access objects ask for.
 */
public enum ConnectionType {
	STANDARD, READONLY, SUPERUSER
}
