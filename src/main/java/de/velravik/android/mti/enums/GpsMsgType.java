/*
 * Maps the two message types to codes 0 and 1; getByInt scans all constants and returns null for
 * any other code.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum GpsMsgType
{
	GPRMC(0), GPGGA(1);

	public static GpsMsgType getByInt(int i)
	{
		for(GpsMsgType value : GpsMsgType.values())
			if (i == value.getIntVal())
				return value;

		return null;
	}

	GpsMsgType(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
