/*
 * Holds one server's host with a plain and a secure port, and turns them into a base URL for
 * either scheme or a short label for lists; the ports can be changed later, the host cannot.
 */
package alarmfilter;

import app.comm.ConnectionHelper;

public class ServerAddress {
	private String host;
	private int port;
	private int securePort;

	public ServerAddress(String host, int port, int securePort) {
		this.host = host;
		this.port = port;
		this.securePort = securePort;
	}
	
	/**
	 * The port is chosen by ssl alone, and null comes back when that port is invalid, with no
	 * fallback to the other scheme: with ports 8081 and -1, getUrl(true) gives null.
	 */
	public String getUrl(Boolean ssl){
		if (ssl) {
			if (ConnectionHelper.isValidPort(securePort)) {
				return "https://"+host+":"+securePort+"/";
			}
		} else {
			if (ConnectionHelper.isValidPort(port)) {
				return "http://"+host+":"+port+"/";
			}
		}
		return null;
	}

	/**
	 * Host and port for lists, e.g. "10.0.0.5:8082": the secure port when valid, else the plain
	 * one, else the host alone.
	 */
	public String getDisplayText() {
		int shownPort = ConnectionHelper.isValidPort(securePort) ? securePort : port;
		return ConnectionHelper.isValidPort(shownPort) ? host + ":" + shownPort : toString();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getSecurePort() {
		return securePort;
	}

	public void setPort(int port) { this.port = port; }

	public void setSecurePort(int securePort) { this.securePort = securePort; }

	@Override
	public String toString() {
		return host != null ? host : "(null)";
	}
}
