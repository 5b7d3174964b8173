/*
 * Gives each state a fixed integer code; getByInt checks every constant in turn and returns null
 * for a code outside 0 to 2.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum FmrState
{
	STOPPED(0), RUNNING(1), PAUSED(2);

	public static FmrState getByInt(int i)
	{
		for(FmrState value : FmrState.values())
			if (i == value.getIntVal())
				return value;

		return null;
	}

	FmrState(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
