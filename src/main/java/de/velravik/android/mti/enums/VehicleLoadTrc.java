/*
 * Maps NONE and B through E to codes 0 to 4; getByInt compares against every constant in order and
 * returns null for a code such as 5.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum VehicleLoadTrc
{
	NONE(0), B(1), C(2), D(3), E(4);

	public static VehicleLoadTrc getByInt(int i)
	{
		for(VehicleLoadTrc value : VehicleLoadTrc.values())
			if (i == value.getIntVal())
				return value;

		return null;
	}

	VehicleLoadTrc(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
