package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum Info
{
	NAVIGATION_STARTED(1000),															// Route guidance started
	FMR_STARTED(1006),																	// FreeModeRouting started
	SERVER_IS_CLOSING(1009),
	MAPTRIP_WAS_MINIMIZED(1014),
	MAPTRIP_WAS_RESTORED(1015),
	MAPTRIP_STARTED(1016),
	BEFORE_ADVICE_STARTS(1017),
	AFTER_ADVICE_FINISHED(1018),
	MUTE_ON(1019),
	MUTE_OFF(1020),
	REACHED_DESTINATION(1001),															// Destination was reached
	ROUTE_CALCULATED(1002),																// Route calculation completed
	READY_FOR_INPUT(1003),																// Maptrip ready for user input
	ROUTING_STARTED(1005),																// Route calculation started
	REACHED_INTERSTATION(1010);

	public static Info getByInt(int i)
	{
		Info[] infos = Info.values();

		for(Info info : infos)
			if (i == info.getIntVal())
				return info;

		return null;
	}

	Info(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
