package de.velravik.android.mti.extension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTIJsonData
{
	private static final String COMMAND = "command";

	private static final String PARAMS = "params";

	private static final String REQUEST_ID = "requestId";

	private static final String RETURN_CODE = "returnCode";

	private Class getJSONType(String s)
	{
		if(s.matches("true|false"))
			return Boolean.class;
		else if(s.matches("[0-9]+\\.[0-9]+"))
			return Double.class;
		else if(s.matches("[0-9]+"))
			return Integer.class;
		else
			return String.class;
	}

	/**
	 * The original JSON String, only set if it has been parsed.
	 */
	private String jsonString;

	/**
		JSON commandId.
	*/
	private String commandId = null;

	/**
		Simple JSON parameters of type boolean.
	*/
	private Map<String, Boolean> paramsBoolean = null;

	/**
		Simple JSON parameters of type double.
	*/
	private Map<String, Double> paramsDouble = null;

	/**
		Simple JSON parameters of type int.
	*/
	private Map<String, Integer> paramsInteger = null;

	/**
		Simple JSON parameters of type Integer[].
	*/
	private Map<String, Integer[]> paramsIntegerArray = null;

	/**
		Simple JSON parameters of type String.
	*/
	private Map<String, String> paramsString = null;

	/**
		JSON requestId.
	*/
	private Integer requestId = null;

	/**
		JSON returnCode.
	*/
	private Integer returnCode = null;

	public void addParam(String name, double value)
	{
		if(paramsDouble == null)
			paramsDouble = new HashMap<String, Double>();

		if(paramsDouble.containsKey(name))
			paramsDouble.remove(name);

		paramsDouble.put(name, value);
	}

	public void addParam(String name, int value)
	{
		if(paramsInteger == null)
			paramsInteger = new HashMap<String, Integer>();

		if(paramsInteger.containsKey(name))
			paramsInteger.remove(name);

		paramsInteger.put(name, value);
	}

	public void addParam(String name, String value)
	{
		if(paramsString == null)
			paramsString = new HashMap<String, String>();

		if(paramsString.containsKey(name))
			paramsString.remove(name);

		paramsString.put(name, value);
	}

	public void addParam(String name, Integer[] value)
	{
		if(paramsIntegerArray == null)
			paramsIntegerArray = new HashMap<String, Integer[]>();

		if(paramsIntegerArray.containsKey(name))
			paramsIntegerArray.remove(name);

		paramsIntegerArray.put(name, value);
	}

	public void addParam(String name, boolean b)
	{
		if(paramsBoolean == null)
			paramsBoolean = new HashMap<String, Boolean>();

		if(paramsBoolean.containsKey(name))
			paramsBoolean.remove(name);

		paramsBoolean.put(name, b);
	}

	public Boolean getBooleanParam(String name)
	{
		if(paramsBoolean == null)
			return null;

		return paramsBoolean.get(name);
	}

	/**
		Get JSON commandId
	 
*/
	public String getCommandId()
	{
		return commandId;
	}

	public Double getDoubleParam(String name)
	{
		if(paramsDouble == null)
			return null;

		return paramsDouble.get(name);
	}

	/**
		Returns the original JSON String, if one has been parsed.
	
	*/
	public String getInitJSON()
	{
		return jsonString;
	}

	public Integer[] getIntArrayParam(String name)
	{
		if(paramsIntegerArray == null)
			return null;

		return paramsIntegerArray.get(name);
	}

	public Integer getIntParam(String name)
	{
		if(paramsInteger == null)
			return null;

		return paramsInteger.get(name);
	}

	/**
		Get the JSON string including all set parameters.
		@return 
			the JSON string or <code>null</code> if no command Id is set
		
	*/
	public String getJSON()
	{
		// a command Id has to be set
		if(commandId == null)
			return null;

		JSONObject jsonData = new JSONObject();

		try
		{
			jsonData.put(COMMAND, commandId);

			if(requestId != null)
				jsonData.put(REQUEST_ID, requestId);

			if(returnCode != null)
				jsonData.put(RETURN_CODE, returnCode);

			JSONObject params = new JSONObject();

			if(paramsString != null)
				for(String name : paramsString.keySet())
					params.put(name, paramsString.get(name));

			if(paramsDouble != null)
				for(String name : paramsDouble.keySet())
					params.put(name, paramsDouble.get(name));

			if(paramsInteger != null)
				for(String name : paramsInteger.keySet())
					params.put(name, paramsInteger.get(name));

			if(paramsBoolean != null)
				for(String name : paramsBoolean.keySet())
					params.put(name, paramsBoolean.get(name));

			if(paramsIntegerArray != null)
				for(String name : paramsIntegerArray.keySet())
				{
					Integer[] values = paramsIntegerArray.get(name);
					JSONArray array = new JSONArray();
					if(values != null)
						for(Integer value : values)
							array.put(value);
					params.put(name, array);
				}

			jsonData.put(PARAMS, params);
		}
		catch(JSONException e)
		{
		}

		return jsonData.toString();
	}

	/**
		Get the method part of a Json command Id.
		@return
			the method Id or <code>null</code> if no Json command Id is set.
	*/
	public String getMethodId()
	{
		if(commandId == null)
			return null;

		return commandId.substring(commandId.indexOf(".") + 1);
	}

	/**
		Get JSON requestId
	*/
	public Integer getRequestId()
	{
		return requestId;
	}

	/**
		Get JSON returnCode
	*/
	public Integer getReturnCode()
	{
		return returnCode;
	}

	/**
		Get String formatted parameter with given name.
	*/
	public String getStringParam(String name)
	{
		if(paramsString == null)
			return null;

		return paramsString.get(name);
	}

	/**
		Parse the JSON String.
		@param jsonStr 
			the JSON Formatted String representing the command.
	*/
	public void parse(String jsonStr)
	{
		if(jsonStr == null)
			return;

		jsonString = jsonStr;

		try
		{
			JSONObject jsonData = new JSONObject(jsonStr);

			commandId = jsonData.getString(COMMAND);

			try
			{
				requestId = jsonData.getInt(REQUEST_ID);
			}
			catch(JSONException e)
			{
			}

			try
			{
				returnCode = jsonData.getInt(RETURN_CODE);
			}
			catch(JSONException e)
			{
			}

			JSONObject params = jsonData.getJSONObject(PARAMS);

			paramsString = new HashMap<String, String>();
			paramsDouble = new HashMap<String, Double>();
			paramsInteger = new HashMap<String, Integer>();
			paramsIntegerArray = new HashMap<String, Integer[]>();
			paramsBoolean = new HashMap<String, Boolean>();

			Iterator<String> iterator = params.keys();

			while(iterator.hasNext())
			{
				String param = iterator.next();

				Class type = params.get(param).getClass();

				if(type.equals(String.class))
				{
					String value = params.getString(param);

					paramsString.put(param, value);
				}
				else  if(type.equals(Double.class))
				{
					double value = params.getDouble(param);

					paramsDouble.put(param, value);
				}
				else if(type.equals(Integer.class))
				{
					int value = params.getInt(param);

					paramsInteger.put(param, value);
				}
				else if(type.equals(Boolean.class))
				{
					boolean b = params.getBoolean(param);

					paramsBoolean.put(param, b);
				}
			}
		}
		catch(JSONException e)
		{
		}
	}

	/**
		Set JSON commandId
		@param commandId 
			the command Id
	
	*/
	public void setCommandId(String commandId)
	{
		this.commandId = commandId;
	}

	/**
		Set JSON requestId
		@param requestId 
			the request Id as integer.
	
	*/
	public void setRequestId(int requestId)
	{
		this.requestId = requestId;
	}

	/**
		Set JSON returnCode
		@param returnCode
			The return code.
	
	*/
	public void setReturnCode(int returnCode)
	{
		this.returnCode = returnCode;
	}

	/**
		Constructor to set a JSON String.
		@param jsonString
			the JSON Formatted String representing the command.
	
	*/
	public MTIJsonData(String jsonString)
	{
		parse(jsonString);
	}

	/**
		Constructor.
	*/
	public MTIJsonData()
	{
	}
}
