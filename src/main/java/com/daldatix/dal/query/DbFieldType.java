/*
 * Lists the kinds of value a database field can hold.
 */
package com.daldatix.dal.query;

public enum DbFieldType {
	NUMBER,
	UUID,
	TEXT,
	DATE_NO_TIMEZONE,
	BOOLEAN
}
