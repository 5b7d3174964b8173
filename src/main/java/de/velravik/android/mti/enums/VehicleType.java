/*
 * Gives each vehicle type an integer code from 0 to 3; getByInt scans every constant and returns
 * null when no code matches.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum VehicleType
{
	CAR(0), TRUCK(1), BUS(2), EMERGENCY(3);

	public static VehicleType getByInt(int i)
	{
		for(VehicleType value : VehicleType.values())
			if (i == value.getIntVal())
				return value;

		return null;
	}

	VehicleType(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
