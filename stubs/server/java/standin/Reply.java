/*
 * Stand-in for the management server (not the server itself): one response Command of the
 * command channel, <Command><Type>Response</Type><Name/><Result/>[ErrorCode ErrorString]
 * <OutputParams/>[Items | SubItems | OEHeaderGroup | Exports | Sequences | Thumbnail]</Command>.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Reply {
    final String name;
    String result = "OK";
    int errorCode;
    String errorString;
    final LinkedHashMap<String, String> out = new LinkedHashMap<>();
    final List<Item> items = new ArrayList<>();
    /** Elements other than Items, already written as XML (SubItems, OEHeaderGroup, Exports, ...). */
    final StringBuilder extra = new StringBuilder();

    Reply(String name) {
        this.name = name;
    }

    static Reply error(String name, int code, String text) {
        Reply r = new Reply(name);
        r.result = "Error";
        r.errorCode = code;
        r.errorString = text;
        return r;
    }

    Reply out(String key, Object value) {
        if (value != null) {
            out.put(key, value.toString());
        }
        return this;
    }

    boolean isError() {
        return "Error".equals(result);
    }

    String commandXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Command>");
        Xml.element(sb, "Type", "Response");
        Xml.element(sb, "Name", name);
        Xml.element(sb, "Result", result);
        if (isError()) {
            Xml.element(sb, "ErrorCode", Integer.toString(errorCode));
            Xml.element(sb, "ErrorString", errorString);
        }
        sb.append("<OutputParams>");
        for (Map.Entry<String, String> p : out.entrySet()) {
            sb.append("<Param");
            Xml.attr(sb, "Name", p.getKey());
            Xml.attr(sb, "Value", p.getValue());
            sb.append("/>");
        }
        sb.append("</OutputParams>");
        if (!items.isEmpty()) {
            sb.append("<Items>");
            for (Item i : items) {
                i.toXml(sb);
            }
            sb.append("</Items>");
        }
        sb.append(extra);
        sb.append("</Command>");
        return sb.toString();
    }
}
