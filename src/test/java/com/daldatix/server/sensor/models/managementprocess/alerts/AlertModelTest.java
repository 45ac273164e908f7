/*
 * Unit checks of the alert model: how AlertField maps query fields to column types, how AlertItem
 * equality works, and how item names are joined.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daldatix.dal.query.DbFieldType;
import com.daldatix.dal.query.SimpleField;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class AlertModelTest {

	@Test
	void resolvesColumnTypeOfKnownFieldsOnly() {
		// The field passes a null type, yet the result is BOOLEAN, so the column type comes from
		// AlertField's table for the name and not from the SimpleField.
		assertEquals(DbFieldType.BOOLEAN, AlertField.resolve(new SimpleField<Boolean>("acked", null)).getType());
		// A name AlertField does not know is rejected even when the field carries a type.
		assertThrows(IllegalArgumentException.class, () -> AlertField.resolve(new SimpleField<String>("Acknowledged", DbFieldType.BOOLEAN)));
	}

	@Test
	void comparesItemsByContentAndJoinsTheirNames() {
		final DateTime when = new DateTime(2024, 1, 2, 3, 4, DateTimeZone.UTC);
		final AlertItem item = new AlertItem("1", "disk full", "", when);
		// Equality compares the instant, so the same moment shown at a +2 offset still counts as
		// equal.
		assertEquals(item, new AlertItem("1", "disk full", "", when.withZone(DateTimeZone.forOffsetHours(2))));
		// The six-argument constructor sets two boolean flags, and items that differ only in those
		// flags are not equal.
		assertNotEquals(item, new AlertItem("1", "disk full", "", true, false, when));
		// Joining with ',' puts a space after each separator: "disk full" and "fan" become "disk
		// full, fan".
		assertEquals("disk full, fan", AlertItem.joinItems(List.of(item, new AlertItem("2", "fan")), ','));
	}
}
