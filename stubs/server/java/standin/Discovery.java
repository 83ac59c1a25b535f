/*
 * Stand-in for the server's UPnP presence on the LAN (not a UPnP stack): answers SSDP M-SEARCH
 * datagrams sent to its loopback UDP port (the app's discovery is pointed here by a setting, so
 * nothing goes to the multicast group) with the location of its device description, which the
 * HTTP server serves from the stand-in's Server data.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;

final class Discovery {
    static final String DESCRIPTION = "/upnp/description.xml";
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:Basic:1";
    /** The prefix the app expects before the server id in a UDN. */
    private static final String UUID_PREFIX = "uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-";

    private final Store store;
    private final IntSupplier httpPort;
    private final DatagramSocket socket;

    Discovery(Store store, IntSupplier httpPort) throws IOException {
        this.store = store;
        this.httpPort = httpPort;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(this::respond, "stand-in SSDP");
        responder.setDaemon(true);
        responder.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    private void respond() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Any M-SEARCH for this device type or ssdp:all gets one immediate reply, with ST
                // set to the device type. A UPnP device answers ssdp:all with one reply for each
                // root device, UDN, device type and service, and waits a random time up to the MX
                // value first. This stub reads no MX header.
                if (!search.startsWith("M-SEARCH") || !(search.contains(DEVICE_TYPE) || search.contains("ssdp:all"))) {
                    continue;
                }
                String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + httpPort.getAsInt() + DESCRIPTION + "\r\n"
                        + "ST: " + DEVICE_TYPE + "\r\nUSN: " + UUID_PREFIX + store.server.get("Id") + "::" + DEVICE_TYPE
                        + "\r\n\r\n";
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or the sender went away
            }
        }
    }

    /** The device description: its UDN carries the server id, presentationURL the server's address. */
    byte[] description() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>");
        // Only these five device elements are written. The UPnP device description schema also
        // requires manufacturer and modelName, which this description leaves out.
        Xml.element(sb, "deviceType", DEVICE_TYPE);
        Xml.element(sb, "friendlyName", "Stand-in Mobile Server - " + store.server.get("Name"));
        Xml.element(sb, "modelDescription", store.server.get("Description"));
        Xml.element(sb, "UDN", UUID_PREFIX + store.server.get("Id"));
        Xml.element(sb, "presentationURL", "http://127.0.0.1:" + httpPort.getAsInt() + "/");
        sb.append("</device></root>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
