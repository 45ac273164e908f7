/*
 * Maps each alert attribute to a display name, a database column name and a column type, and turns
 * a query field named by its column into a typed field. fromDbName and resolve both look constants
 * up by column name.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.daldatix.dal.query.DbFieldType;
import com.daldatix.dal.query.Field;
import com.daldatix.dal.query.SimpleField;

public enum AlertField {
	Id("ID", "alert_id", DbFieldType.NUMBER),
	Uid("Alert UID", "id", DbFieldType.UUID),
	ConfigurationSet("Configuration Set", "configuration_set_id", DbFieldType.NUMBER),

	Headline("Headline", "headline", DbFieldType.TEXT),
	SubHeadline("Sub Headline", "subheadline", DbFieldType.TEXT),
	Severity("Severity", "severity", DbFieldType.NUMBER),
	Type("Type", "type", DbFieldType.TEXT),
	FullDescription("Full Description", "description", DbFieldType.TEXT),
	CreationDate("Created", "created_at", DbFieldType.DATE_NO_TIMEZONE),
	LastModifiedDate("Last Modified", "updated_at", DbFieldType.DATE_NO_TIMEZONE),
	AutomationPolicyItemUniqueName("Signature ID", "rule_unique_id", DbFieldType.TEXT),
	AssociatedModel("Associated Object", "device_id", DbFieldType.UUID),
	DomainName("Domain Name", "domain", DbFieldType.TEXT),
	IsAcked("Acknowledged", "acked", DbFieldType.BOOLEAN),
	IsResolved("Resolved", "resolved", DbFieldType.BOOLEAN),
	LastRevalidatedDate("Last Revalidated Date", "revalidated_at", DbFieldType.DATE_NO_TIMEZONE);

	private AlertField(final String friendlyName, final String dbName, final DbFieldType dbFieldType) {
		this.friendlyName = friendlyName;
		this.dbName = dbName;
		this.dbFieldType = dbFieldType;
	}

	public String getDbName() {
		return dbName;
	}

	/**
	 * Scans the constants in declaration order and returns null when none matches, a null name
	 * included. For example, "id" gives Uid and "alert_id" gives Id.
	 */
	public static AlertField fromDbName(final String name) {
		for (final AlertField field : values()) {
			if (field.getDbName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public DbFieldType getAlertFieldType() {
		return dbFieldType;
	}

	/**
	 * Keeps the incoming name but takes the type from the matching constant, so a field named
	 * "acked" becomes a SimpleField of type BOOLEAN. An unknown name throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static <T> Field<T> resolve(final Field<T> field) {
		final AlertField alertField = fromDbName(field.getName());
		if (alertField != null) {
			return new SimpleField<T>(field.getName(), alertField.dbFieldType);
		}
		throw new IllegalArgumentException("No such alert field: " + field.getName());
	}

	public final String friendlyName;
	public final String dbName;
	public final DbFieldType dbFieldType;
}
