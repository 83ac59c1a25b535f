/*
 * Stand-in for the cloud push-registration service (not the service itself): answers
 * RegisterForNotifications (POST /api/v1/register/, the Communication envelope) by keeping which
 * device gets pushes for which server, with its push token; Settings 0 takes the registration back.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class PushService {
    static final String PATH = "/api/v1/register/";

    /** "DeviceId ServerId" to the push token of each registration. */
    final Map<String, String> registrations = new HashMap<>();
    /** Every request that changed a registration: "register|unregister DeviceId ServerId". */
    final List<String> history = new ArrayList<>();

    synchronized byte[] answer(byte[] request) throws Exception {
        Map<String, String> in = new HashMap<>();
        NodeList params = Xml.parse(new String(request, StandardCharsets.UTF_8).trim()).getElementsByTagName("Param");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            in.put(p.getAttribute("Name"), p.getAttribute("Value"));
        }
        Reply reply;
        if (in.get("DeviceId") == null || in.get("ServerId") == null) {
            reply = Reply.error("RegisterForNotifications", Commands.NOT_FOUND, "No DeviceId or ServerId");
        } else {
            String key = in.get("DeviceId") + " " + in.get("ServerId").toLowerCase();
            if ("0".equals(in.get("Settings"))) {
                registrations.remove(key);
                history.add("unregister " + key);
            } else {
                registrations.put(key, in.getOrDefault("X", ""));
                history.add("register " + key);
            }
            reply = new Reply("RegisterForNotifications");
        }
        return ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Communication>" + reply.commandXml()
                + "</Communication>\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
