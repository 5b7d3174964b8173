/*
 * Pairs each stop mode with an integer code; getByInt compares the code against every constant and
 * returns null when none matches, for example 2.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum FmrStopMode
{
	AT_END(0), AT_DESTINATION(1);

	public static FmrStopMode getByInt(int i)
	{
		for(FmrStopMode value : FmrStopMode.values())
			if (i == value.getIntVal())
				return value;

		return null;
	}

	FmrStopMode(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
