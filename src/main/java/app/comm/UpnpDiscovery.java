/*
 * Finds servers on the local network over SSDP. start opens a multicast socket, takes a Wi-Fi
 * multicast lock, and starts two threads. The receiver pulls LOCATION URLs out of replies that
 * carry a fixed UUID prefix and queues each new one. The parser fetches each queued device
 * description and turns it into a ServerInfo for every listener. sendSearch reposts itself on a
 * Handler to send the search message up to three times, and stop undoes all of this.
 */
package app.comm;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velvoza.mobile.ServerInfo;
import logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class UpnpDiscovery {
	
	private static final String TAG = "UpnpDiscovery";
	
	private Set<DiscoveryListener> listeners;
	
	private MulticastSocket socket;
	private InetAddress group;
	/** The search target: the SSDP group and port, or (settings upnp.group, upnp.port) one host to ask. */
	private int searchPort;
	
	private DocumentBuilder builder = null;
	protected DocumentBuilderFactory factory = null;
	
	private volatile boolean stopped;
	private int searchCount = 0;
	
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so the repeated
	 * sendSearch calls run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * foundUrls keeps each location once per run; pendingUrls hands new ones from the receiver
	 * thread to the parser thread.
	 */
	private Set<String> foundUrls = new HashSet<String>();
	private Queue<String> pendingUrls = new LinkedBlockingQueue<String>();
	private WifiManager.MulticastLock multicastLock;
	private Thread receiverThread;
	private Thread parserThread;
	
	/**
	 * Listener interface to get notifications from the UPnP discovery
	 *
	 */
	public interface DiscoveryListener {
		
		/**
		 * Callback method for new discovered servers
		 * 
		 * @param server
		 */
		public void onDeviceFound(ServerInfo server);
	}
	
	/**
	 * Constructor
	 */
	public UpnpDiscovery() {
		listeners = new HashSet<UpnpDiscovery.DiscoveryListener>();
		
		factory = DocumentBuilderFactory.newInstance();
		try {
			//Do not resolve external entities in the fetched device descriptions
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			//The parser does not support these features
		}
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Logger.error(TAG, "Exception while creating docbuilder!", e);
		}
	}
	
	/**
	 * Returns the value of the first text child, or "" for a null node, a node with no children,
	 * or no text child; callers use "" to reject incomplete descriptions.
	 */
	private static final String getNodeText(Node node) {
		if (node != null && node.hasChildNodes()) {
			// Get the first TEXT_NODE child of node.
			Node child = node.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.TEXT_NODE) {
					return child.getNodeValue();
				}
				child = child.getNextSibling();
			}
		}
		return "";
	}

	private static String getTagText(Element element, String tag) {
		// item(0) gives null when the tag is absent, which getNodeText turns into "".
		return getNodeText(element.getElementsByTagName(tag).item(0));
	}
	
	private void addLocation(String location) {
		if (!foundUrls.contains(location)) {
			Logger.info(TAG, "Found location url: " + location);
			foundUrls.add(location);
			pendingUrls.add(location);
		}
	}
	
	private void sendSearch() {
		// With searchCount reset to 0 in start, calls one to three send at about 0, 3 and 6
		// seconds; the fourth returns before reposting, which ends the chain.
		searchCount++;
		if (searchCount > 3) {
			//Stop sending requests after three searches
			return;
		} else {
			Logger.info(TAG, "Sending UPnP search message...");
		}
		
		try {
			String str = "M-SEARCH * HTTP/1.1\r\n" +
					"HOST: 239.255.255.250:1900\r\n" +
					"MAN: \"ssdp:discover\"\r\n" +
					"MX: 3\r\n" +
					"ST: urn:schemas-upnp-org:device:Basic:1\r\n" +
					"USER-AGENT: Android UPnP/1.0 VelvoZa\r\n" +
					"\r\n";
			
			// The packet goes to the configured group and port, while the HOST header text stays
			// fixed.
			DatagramPacket packet = new DatagramPacket(str.getBytes(), str.getBytes().length, group, searchPort);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The repost happens even when the send failed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendSearch();
			}
		}, 3000);
	}
	
	/**
	 * Method used to add a listener for UPnP discovery
	 * 
	 * @param listener to monitor UPnP discovery
	 */
	public void addListener(DiscoveryListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * This method indicates if the discovery is stopped
	 * 
	 * @return true is {@link UpnpDiscovery} is stopped otherwise is false
	 */
	public boolean isStopped() {
		return stopped;
	}
	
	public boolean start(Context context) {
		
		// Clearing both collections lets a restarted discovery report the same servers again.
		foundUrls.clear();
		pendingUrls.clear();
		
		stopped = false;
		
		try {
			group = InetAddress.getByName(System.getProperty("upnp.group", "239.255.255.250"));
			searchPort = Integer.getInteger("upnp.port", 1900);
			// A single host asked directly answers to the sending port; there is no group to join.
			socket = new MulticastSocket(group.isMulticastAddress() ? searchPort : 0);
			if (group.isMulticastAddress())
				socket.joinGroup(group);
			
			// After 10 seconds without a packet, receive throws SocketTimeoutException, an
			// IOException, and the catch ends the receiver thread.
			socket.setSoTimeout(10000);
			
			socket.setTimeToLive(255);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			return false;
		}
		
		// Android filters incoming multicast packets unless a multicast lock is held; with no
		// WifiManager, no lock is taken.
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			multicastLock = wm.createMulticastLock("WifiDevices");
			multicastLock.acquire();
		}
		
		receiverThread = new Thread("UPnP Receiver Thread") {
			
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				
				try {
					while (!isInterrupted()) {
						if (socket == null) {
							return;
						}
						
						socket.receive(packet);
						String s = new String(buffer, 0, packet.getLength());
						
						if (s.contains("uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-")) {
							// The index comes from a lowercased copy, so any case of the header
							// matches; adding 9 skips "location:", and any whitespace after the
							// colon stays in the URL.
							int searchIndex = s.toLowerCase().indexOf("location:");
							if (searchIndex > 0) {
								searchIndex += 9;
								
								// The URL ends at the first CR, or at LF if no CR follows; a
								// header with neither is skipped.
								int endIndex = s.indexOf((char)13, searchIndex);
								if (endIndex < 0) {
									endIndex = s.indexOf((char)10, searchIndex);
								}
								
								if (endIndex > 0) {
									String url = s.substring(searchIndex, endIndex);
									addLocation(url);
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		receiverThread.start();
		
		parserThread = new Thread("UPnP Parser Thread") {
			
			private void notifyListeners(ServerInfo server) {
				for (DiscoveryListener listener : listeners) {
					listener.onDeviceFound(server);
				}
			}
			
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				// The loop lasts at least 10 seconds and keeps going while URLs are queued, so a
				// URL queued after the window has closed on an empty queue is never parsed.
				while (!isInterrupted() && (!pendingUrls.isEmpty() || System.currentTimeMillis() - start < 10000)) {
					if (!pendingUrls.isEmpty()) {
						try {
							// parse(String) fetches the description from the URL; remove throws
							// NoSuchElementException if stop emptied the queue after the isEmpty
							// check, which is caught below.
							Document doc = builder.parse(pendingUrls.remove());
							if (doc != null) {
								Element node = doc.getDocumentElement();
								
								String presentationUrl = getTagText(node, "presentationURL");
								// The server id is the lowercased UDN with the fixed UUID prefix
								// removed.
								String id = getTagText(node, "UDN").toLowerCase().replace("uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-", "");
								Logger.info(TAG, "--> " + id);
								// The regex drops everything up to "Mobile Server - ", so "Office
								// Mobile Server - Lobby" gives "Lobby".
								String name = getTagText(node, "friendlyName").replaceFirst("(.+)Mobile Server - ", "");
								String model = getTagText(node, "modelDescription");
								
								// The model may be empty; the URL, id and name must all be
								// present.
								if (!presentationUrl.equals("") && !id.equals("") && !name.equals("")) {
									List<String> addresses = new ArrayList<String>();
									addresses.add(presentationUrl);
									notifyListeners(new ServerInfo(id, name, model, addresses));
								}
							}
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NoSuchElementException nse) {
							nse.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				
				// Setting stopped here lets isStopped report that the parser's window ended on its
				// own.
				stopped = true;
			}
		};
		parserThread.start();
		
		searchCount = 0;
		sendSearch();
		
		return true;
	}
	
	/**
	 * Stops the discovery of UPnP devices
	 */
	public void stop() {
		Logger.info(TAG, "Stopping discovery...");
		// Setting the count to 3 makes the next scheduled sendSearch reach 4 and stop.
		searchCount = 3;
		
		pendingUrls.clear();
		foundUrls.clear();
		
		stopped = true;
		
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
		if (receiverThread != null) {
			// Interrupting does not wake a blocked DatagramSocket.receive; closing the socket
			// below makes receive throw, which ends the receiver thread.
			receiverThread.interrupt();
			receiverThread = null;
		}
		if (parserThread != null) {
			parserThread.interrupt();
			parserThread = null;
		}
		
		if (socket != null) {
			try {
				// The group is left only when it was joined, that is, when it is a multicast
				// address.
				if (group.isMulticastAddress())
					socket.leaveGroup(group);
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
