package de.velravik.android.mti.enums;

import androidx.annotation.Keep;

@Keep
public enum ApiError
{
	OK(0),																				// No Error/default

	// Navigation core return codes
	WAITING_FOR_UI(100),

	// API errors
	SERVER_INTERNAL(-3000),																// Internal server error
	WRONG_PARAM(-3001),																	// Wrong parameter for the api command
	NOT_INITIALIZED(-3002),																// API not initialized
	TIMEOUT(-3003),																		// Timeout when waiting for response from server
	NO_LICENCE(-3005),																	// No (unlocked) licence on device
	MESSAGE_NOT_SEND(-3006),
	COULD_NOT_FIND_SERVER(-3007),
	COULD_NOT_POST_TO_SERVER(-3008),
	UNKNOWN_COMMAND(-3009),
	COMMAND_REJECTED(-3010),
	UNKNOWN_RESPONSE(-3011),
	QUEUE_LIMIT_EXCEEDED(-3012),
	UNKNOWN_ID(-3013),
	SERVER_IS_CLOSING(-3014),
	NETWORK(-3015),																		// Problem communication with server, server internal error

	// Geocoding errors
	TRANSFORMATION(-3100),																// Transformation error (incompatible transformations)
	INVALID_INDEX(-3101),																// Internal error (invalid index of address field)
	GEOCODING(-3102),																	// General geocoding error
	NO_HOUSENUMBER_FOUND(-3103),

	// Guidance errors
	WRONG_GPS_MODE(-3201),
	NO_ROUTE(-3202),																	// No route yet calculated
	MAPMATCHING(-3203),																	// Error using mapmatching function

	// Mapviewer errors
	FILE_DOES_NOT_EXIST(-3300),
	LAYER_ALREADY_EXISTS(-3301),
	LAYER_DOES_NOT_EXIST(-3302),
	ITEM_DOES_NOT_EXIST(-3303),

	// Route calculation errors
	NO_DESTINATION(-3400),																// No destination/goal (waypoint) for calculation
	ADDRESS_NON_UNIQUE(-3401),															// Address is not uniquely set
	INVALID_ADDRESS(-3402),																// Address invalid for route calulation
	NAVIGATION_RUNNING(-3403),															// Route calculation was called while navigation is running
	ROUTING(-3404),																		// General routing error
	INVALID_OPERATION(-3405),															// Invalid operation
	ROUTING_MEMORY_ALLOCATION(-3406),
	ROUTING_TERR_NOT_CONNECTED(-3407),													// In Truck mode: route between start and destination not available

	// Truck profile errors
	NO_TRUCK_PROFILE_SET(-3500),														// No truck routing profile set for calculation (when TRUCK_MODE_ONLY)
	VEHICLE_TYPE_NOT_IN_DATASET(-3501),													// The vehicle type in the profile isn't in the dataset, so no one will be able to calulate truck routes

	// Display errors
	CREATE_WINDOW(-3600),
	REGISTER_WNDCLASS(-3601),

	// Trip Recorder
	CANNOT_WRITE_FILE(-3700),
	STILL_RECEIVING_GPS_PATH(-3701),
	OPERATION_CANCELED(-3702),
	NOT_STARTED(-3703),
	NO_FOLLOW_ME_RUNNING(-3705),

	// Exceptions
	MAPVIEWER(-3800),
	NO_TTS(-3900),
	SOUND_PLAYER(-3901);

	public static ApiError getByInt(int i)
	{
		ApiError[] errors = ApiError.values();

		for(ApiError error : errors)
			if (i == error.getIntVal())
				return error;

		return null;
	}

	ApiError(int i)
	{
		intVal = i;
	}

	public int getIntVal()
	{
		return intVal;
	}

	private final int intVal;
}
