/*
 * Holds an immutable, serializable summary of one alert: identifier, name, short description,
 * acknowledged and resolved flags, and the time of its last occurrence. The shorter constructors
 * delegate to the six-argument one with both flags false. They default the description to an empty
 * string and the time to the moment of construction. joinItems renders a group of items as one
 * line of names.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import java.io.Serializable;
import java.util.Collection;

import org.joda.time.DateTime;

public class AlertItem implements Serializable {
	private static final long serialVersionUID = -4370369603576469664L;
	
	private final String id;
	private final String name;
	private final String shortDescription;
	private final boolean isAcked;
	private final boolean isResolved;
	private final DateTime lastOccurrence;


	/**
	 * Gives empty strings and false flags and reads the clock for the last occurrence, so two
	 * default items created at different instants are not equal.
	 */
	public AlertItem() {
		this.id = "";
		this.name = "";
		this.shortDescription = "";
		this.isAcked = false;
		this.isResolved = false;
		this.lastOccurrence = DateTime.now();
	}

	public AlertItem(String id, final String name) {
		this(id, name, "", false, false, DateTime.now());
	}

	public AlertItem(String id,final String name, final String shortDescription) {
		this(id, name, shortDescription, false, false, DateTime.now());
	}
	
	public AlertItem(String id,final String name, final String shortDescription, final DateTime lastOccurrence) {
		this(id, name, shortDescription, false, false, lastOccurrence);
	}
	
	public AlertItem(String id,final String name, final String shortDescription, final boolean isAcked, final boolean isResolved, final DateTime lastOccurrence) {
		this.id = id;
		this.name = name;
		this.shortDescription = shortDescription;
		this.isAcked = isAcked;
		this.isResolved = isResolved;
		this.lastOccurrence = lastOccurrence;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}
	
	public boolean getIsAcked() {
		return isAcked;
	}
	
	public boolean getIsResolved() {
		return isResolved;
	}
	
	public DateTime getLastOccurrence() {
		return lastOccurrence;
	}

	@Override
	public String toString() {
		return "AlertItem [name=" + name + ", shortDescription=" + shortDescription + "]";
	}

	/**
	 * Compares all six fields, id first. Name and description count two nulls as equal, and
	 * lastOccurrence uses isEqual, which matches on the instant, so the same moment in two time
	 * zones counts as equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof AlertItem))
			return false;
		AlertItem alertItem = (AlertItem) other;
		if (!id.equals(alertItem.getId())) {
			return false;
		}
		if (name != null ? !name.equals(alertItem.name) : alertItem.name != null)
			return false;
		if (shortDescription != null ? !shortDescription.equals(alertItem.shortDescription) : alertItem.shortDescription != null)
			return false;
		if (isAcked != alertItem.isAcked)
			return false;
		if (isResolved != alertItem.isResolved)
			return false;
		if (!lastOccurrence.isEqual(alertItem.lastOccurrence))
			return false;
		return true;
	}

	/**
	 * Hashes only name and description, which equal items always share, so the contract with
	 * equals holds even though items that differ only in id, flags or time collide.
	 */
	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (shortDescription != null ? shortDescription.hashCode() : 0);
		return result;
	}
	
	/**
	 * Copies the collection into an array in its iteration order and formats it with the array
	 * overload.
	 */
	public static String joinItems(final Collection<AlertItem> items, final char separator) {
		return joinItems(items.toArray(new AlertItem[items.size()]), separator);
	}

	/**
	 * Puts the separator and then a space between names, so names a, b with ',' give "a, b"; an
	 * empty array gives "".
	 */
	public static String joinItems(final AlertItem[] items, final char separator) {
		final StringBuilder result = new StringBuilder();
		for (final AlertItem item : items) {
			if (result.length() > 0) {
				result.append(separator);
				result.append(' ');
			}
			result.append(item.getName());
		}
		return result.toString();
	}
	
}
