/*
 * Stand-in for the cloud address book (not the service itself): answers GetServerConfiguration
 * (POST /api/v1/GetServerConfiguration, the Communication envelope) from the stand-in's own data.
 * The one server it knows is data.xml's Server, by its Id, reachable at the stand-in's loopback
 * address; any other id is unknown (error 21).
 */
package standin;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class AddressBook {
    static final String PATH = "/api/v1/GetServerConfiguration";
    static final int UNKNOWN_ID = 21;

    private AddressBook() {
    }

    static byte[] answer(Store store, int port, byte[] request) throws Exception {
        String serverId = null;
        NodeList params = Xml.parse(new String(request, StandardCharsets.UTF_8)).getElementsByTagName("Param");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            if ("ServerId".equals(p.getAttribute("Name"))) {
                serverId = p.getAttribute("Value");
            }
        }
        Reply reply;
        if (serverId == null || !serverId.equalsIgnoreCase(store.server.get("Id"))) {
            reply = Reply.error("GetServerConfiguration", UNKNOWN_ID, "Unknown server id");
        } else {
            reply = new Reply("GetServerConfiguration").out("ServerName", store.server.get("Name")).out("IsAlive", "Yes");
            reply.items.add(new Item("00000000-0000-0000-0000-000000000000", "Endpoint", "Loopback")
                    .prop("ConnectionString", "http://127.0.0.1:" + port + "/"));
        }
        return ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Communication>" + reply.commandXml()
                + "</Communication>").getBytes(StandardCharsets.UTF_8);
    }
}
