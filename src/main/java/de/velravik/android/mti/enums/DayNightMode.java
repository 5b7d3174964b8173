/*
 * Maps each day/night mode to a fixed integer code; getByInt scans every constant and returns null
 * when no code matches.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum DayNightMode
{
	DAY(0), NIGHT(1), AUTOMATIC(2);

	public static DayNightMode getByInt(int i)
	{
		for(DayNightMode value : DayNightMode.values())
			if (i == value.getIntVal())
				return value;

		return null;
	}

	DayNightMode(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
