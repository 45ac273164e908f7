/*
 * Holds a field's name and type as a record and returns them unchanged.
 */
package com.daldatix.dal.query;

public record SimpleField<T>(String name, DbFieldType type) implements Field<T> {

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DbFieldType getType() {
		return type;
	}
}
