/*
 * Holds the outcome of one address book query, filled in by the query's callback, and reads it
 * back. The connection and alive checks treat a missing JSON or key as none or false, so they
 * still work after a failed query, where the JSON is null.
 */
package addressbook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ExportResult;

public class AddressBookResult 
{
	private JSONObject json;
	private ExportResult error;
	
	public AddressBookResult()
	{
		json = null;
		error = null;
	}
	
	/**
	 * Copies the Connections array into a new list. It returns null when there is no JSON or the
	 * array is missing.
	 */
	public List<String> getConnections()
	{
		if (json == null)
			return null;
		try {
			JSONArray array = json.getJSONArray("Connections");
			ArrayList<String> result = new ArrayList<String>(array.length());
			for (int i=0; i<array.length(); i++)
				result.add(array.getString(i));
			return result;
		} catch (JSONException e) {
			// Missing or malformed list: no connections
		}
		return null;
	}
	
	/**
	 * The first connection the address book lists, or null when it lists none.
	 */
	public String getAddress()
	{
		List<String> connections = getConnections();
		return connections == null || connections.isEmpty() ? null : connections.get(0);
	}
	
	public ExportResult getError()
	{
		return error;
	}
	
	/**
	 * -1 means no error was recorded.
	 */
	public int getErrorCode()
	{
		if (error != null)
			return error.getErrorCode();
		else
			return -1;
	}
	
	/**
	 * True only when IsAlive is exactly Yes, case-sensitive.
	 */
	public boolean isAlive()
	{
		if (json == null)
			return false;
		try {
			return json.getString("IsAlive").equals("Yes");
		} catch (JSONException e) {
			// Missing value: treated as not alive
		}
		return false;
	}
	
	public void setJson(JSONObject json)
	{
		this.json = json;
	}
	
	public void setError(ExportResult error)
	{
		this.error = error;
	}
}
