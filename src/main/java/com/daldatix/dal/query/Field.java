package com.daldatix.dal.query;

/**
 * A named database column whose values are of type T.
 */
public interface Field<T> {

	String getName();

	DbFieldType getType();
}
