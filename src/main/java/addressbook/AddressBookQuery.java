/*
 * Fetches a server's configuration from a remote address book over HTTP, on a thread of its own.
 * Each instance makes one request. run builds an XML GetServerConfiguration command from the
 * server ID, the device ID and any known endpoint URLs, POSTs it, turns the XML reply into a JSON
 * object and passes it to deliver. query blocks until this finishes and returns an
 * AddressBookResult. queryAsync returns at once, and the callback later runs on the main thread of
 * the given Context. A failure anywhere in run reaches the callback as null JSON with error code
 * 7.
 */
package addressbook;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import alarmfilter.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import common.ExportResult;
import logging.Logger;
import lombok.SneakyThrows;

public class AddressBookQuery extends Thread {
	
	private String deviceId;
	private String serverId;
	/**
	 * These are the endpoints sent in the request. They are null for queryAsync queries, which
	 * send an empty endpoint folder.
	 */
	private Collection<ServerAddress> servers;
	/**
	 * These hold parser state within one parseResponse call: the name of the latest start tag and
	 * the latest text event, both read when an end tag arrives.
	 */
	private String currentTag;
	private String text;
	
	private AddressBookCallback callback;
	/**
	 * When set, results are posted to this context's main looper; when null, deliver calls back on
	 * the query thread.
	 */
	private Context context;

	/**
	 * The query runs on a new thread, and join waits for it, so the callback has filled result
	 * before result is returned. The callback runs on that worker thread because this constructor
	 * leaves context null. SneakyThrows lets the InterruptedException from join escape unchecked.
	 */
	@SneakyThrows
	public static AddressBookResult query(String deviceId, ServerInfo server) 
	{
		final AddressBookResult result = new AddressBookResult();
		Logger.log("AddressBookService", "Start query for server " + server.getServerId());
		AddressBookQuery query = new AddressBookQuery(deviceId, server, new AddressBookCallback()
		{
			@Override
			public void onResult(JSONObject json, ExportResult error) 
			{
				result.setJson(json);
				result.setError(error);
			}
		});
		query.start();
		query.join();
		return result;
	}
	
	/**
	 * Only the server ID is sent here, with no endpoint URLs.
	 */
	public static void queryAsync(Context context, String deviceId, String serverId, AddressBookCallback callback)
	{
		AddressBookQuery query = new AddressBookQuery(context, deviceId, serverId, callback);
		query.start();
	}
	
	private AddressBookQuery(Context context, String deviceId, String serverId, AddressBookCallback callback)
	{
		this.context = context;
		this.deviceId = deviceId;
		this.serverId = serverId;
		servers = null;
		this.callback = callback;
	}
	
	private AddressBookQuery(String deviceId, ServerInfo server, AddressBookCallback callback)
	{
		this.context = null;
		this.deviceId = deviceId;
		this.serverId = server.getServerId();
		servers = server.getServerAddresses();
		this.callback = callback;		
	}
	
	private void deliver(final JSONObject json, final ExportResult error)
	{
		if (context != null)
			new Handler(context.getMainLooper()).post(new Runnable() {					
						@Override
						public void run() {
							callback.onResult(json, error);						
						}
					});
		else
			callback.onResult(json, error);
	}
	
	// Escapes characters that are special inside XML attribute values.
	private static String escapeXml(Object value)
	{
		// & is replaced first; doing it later would turn the &lt; made for < into &amp;lt;.
		return String.valueOf(value)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
	
	/**
	 * Each ServerAddress adds up to two Endpoint items, one for getUrl(true) and one for
	 * getUrl(false), and skips any URL that is null. For example, two addresses that each have
	 * only the true URL give two items.
	 */
	private String buildRequest()
	{
		String connectionString = "";
		if (servers != null)			
			for (ServerAddress server : servers)
			{
				if (server.getUrl(true) != null)
				{
					connectionString += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\">\n";
					connectionString += "<Properties ConnectionString=\"" + escapeXml(server.getUrl(true)) + "\" EndpointType=\"AutomaticUrl\" />\n";
					connectionString += "<Items />\n";
					connectionString += "</Item>\n";
				}
				if (server.getUrl(false) != null)
				{
					connectionString += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\">\n";
					connectionString += "<Properties ConnectionString=\"" + escapeXml(server.getUrl(false)) + "\" EndpointType=\"AutomaticUrl\" />\n";
					connectionString += "<Items />\n";
					connectionString += "</Item>\n";
				}				
			}
			
		// The IDs are escaped because they go into attribute values. A null ID becomes the text
		// null through String.valueOf.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
						+ "<Communication xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
						+ "<Command SequenceId=\"1\">\n"
						+ "<Type>Request</Type>\n"
						+ "<Name>GetServerConfiguration</Name>\n"
						+ "<InputParams>"
							+ "<Param Name=\"ServerId\" Value=\"" + escapeXml(serverId) + "\" />\n"
							+ "<Param Name=\"DeviceId\" Value=\"" + escapeXml(deviceId) + "\" />\n"
						+ "</InputParams>\n"
						+ "<OutputParams />\n"
						+ "<Items>\n"
							+ "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\" Folder=\"Yes\">\n"
							+ "<Properties />\n"
							+ "<Items>\n"
							+ connectionString
							+ "</Items>\n"
							+ "</Item>\n"
						+ "</Items>\n"
						+ "<Result>OK</Result>\n"
						+ "</Command>\n"
						+ "</Communication>\n";
		return request;
	}

	
	/**
	 * UDN is set to the queried server ID. If Result is Error, in any case, the numeric ErrorCode
	 * goes into an ExportResult, and the JSON is delivered either way. A missing Result or a
	 * non-numeric ErrorCode throws up to the catch in run, which turns it into error 7.
	 */
	@SneakyThrows
	private void handleResponse(String xmlResponse)
	{		
		JSONObject response;

		response = parseResponse(xmlResponse);
		response.put("UDN", serverId);
		if (response.getString("Result").compareToIgnoreCase("Error") == 0)
		{
			deliver(response, new ExportResult(Integer.parseInt(response.getString("ErrorCode"))));				
		}
		else
		{
			deliver(response, null);
		}
	}
	
	/**
	 * The pull events are walked once, and each end tag is handled by the last start tag's name.
	 * Every ConnectionString attribute of a Properties element is appended to Connections in
	 * document order. A Param with at least two attributes becomes one entry, and the text of
	 * Result and ErrorCode is stored under those names.
	 */
	@SneakyThrows
	private JSONObject parseResponse(String xmlResponse)
	{
		XmlPullParserFactory factory;
		
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlResponse));
		
		Logger.log("AddressBookService", "Response: " + xmlResponse);
		JSONObject json = new JSONObject();
		int eventType;
		json.put("Connections", new JSONArray());
		for (eventType = parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT; eventType = parser.next())
		{			
			if (eventType==XmlPullParser.START_TAG)
				currentTag = parser.getName();
			else if (eventType==XmlPullParser.END_TAG)
			{
				if (currentTag.compareToIgnoreCase("Properties") == 0)
				{
					int attributeCount = parser.getAttributeCount();
					if (attributeCount > 0)
					{
						for (int i=0; i<attributeCount; i++)
							if (parser.getAttributeName(i).compareToIgnoreCase("ConnectionString") == 0)
								json.getJSONArray("Connections").put(parser.getAttributeValue(i));
					}
				}
				else
					if (currentTag.compareToIgnoreCase("Param") == 0)
					{
						int attributeCount = parser.getAttributeCount();
						if (attributeCount > 1)
						{
							HashMap<String, String> property = new HashMap<String, String>(2);
							// Value loses everything up to the last "Mobile Server - " that has at
							// least one character before it. So "Hall Mobile Server - Gate"
							// becomes "Gate", while a value that starts with that text stays
							// whole.
							for (int i=0; i<attributeCount; i++)
							{
								if (parser.getAttributeName(i).compareToIgnoreCase("Name") == 0)
									property.put("Name", parser.getAttributeValue(i));
								else if (parser.getAttributeName(i).compareToIgnoreCase("IsAlive") == 0)
									property.put("Name", parser.getAttributeValue(i));
								else if  (parser.getAttributeName(i).compareToIgnoreCase("Value") == 0)
									property.put("Value", parser.getAttributeValue(i).replaceFirst("(.+)Mobile Server - ", ""));
							}
							json.put(property.get("Name"), property.get("Value"));
						}
					}	
					else
						if (currentTag.compareToIgnoreCase("Result") == 0)
							json.put("Result", text);
						else
							if (currentTag.compareToIgnoreCase("ErrorCode") == 0)
								json.put("ErrorCode", text);
			}
			else if(eventType==XmlPullParser.TEXT)
			{
				text = parser.getText();
			}					
		}
					
		return json;
	}
	
	@Override
	public void run()
	{		
		HttpURLConnection connection;
		
		try 
		{
			// The setting addressbook.url points the query at another address book, such as a local stand-in.
			URL url = new URL(System.getProperty("addressbook.url", "https://addressbook.example:443/api/v1/GetServerConfiguration"));
			connection = (HttpURLConnection) url.openConnection();
			// Connecting is given 10 seconds before it fails into the catch below.
			connection.setConnectTimeout(10000);				
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			String request = buildRequest();
			
			connection.setRequestProperty("Content-type", "text/xml");
			connection.setRequestProperty("Content-Length", Integer.toString(request.getBytes().length));										
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			
			try {
				dos.writeBytes(request);
				} finally {			
					dos.close();			
				}
			
			StringBuilder sb = new StringBuilder();
			String xml;
	
			// Lines are joined without their line breaks, so the parser sees the reply as one
			// line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			try {
				while((xml = reader.readLine()) != null)
					sb.append(xml);
			} finally {
				reader.close();
			}
			
			xml = sb.toString();
					
			handleResponse(xml);
		} catch (Exception ex) {
			ex.printStackTrace();
			deliver(null, new ExportResult(7));
		}			
	}
}
