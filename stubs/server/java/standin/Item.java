/*
 * Stand-in for the management server (not the server itself): an item node as the command channel
 * carries it, <Item Id Type Name [Folder]><Properties .../><Items>...</Items></Item>.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Item {
    String id;
    String type;
    String name;
    String folder;
    final LinkedHashMap<String, String> props = new LinkedHashMap<>();
    final List<Item> children = new ArrayList<>();

    Item(String id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    /** Reads an Item element of the data file; time values are resolved by the store. */
    static Item parse(Element e, Store store) {
        Item item = new Item(attr(e, "Id"), attr(e, "Type"), attr(e, "Name"));
        item.folder = attr(e, "Folder");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            if ("Properties".equals(n.getNodeName())) {
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node a = attrs.item(i);
                    item.props.put(a.getNodeName(), store.value(a.getNodeValue()));
                }
            } else if ("Items".equals(n.getNodeName())) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && "Item".equals(c.getNodeName())) {
                        item.children.add(parse((Element) c, store));
                    }
                }
            }
        }
        return item;
    }

    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    String prop(String key) {
        return props.get(key);
    }

    Item prop(String key, String value) {
        if (value != null) {
            props.put(key, value);
        }
        return this;
    }

    Item add(Item child) {
        children.add(child);
        return this;
    }

    /** The first child (at any depth) with this name. */
    Item childNamed(String childName) {
        for (Item c : children) {
            if (childName.equals(c.name)) {
                return c;
            }
            Item found = c.childNamed(childName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    Item copy() {
        Item c = new Item(id, type, name);
        c.folder = folder;
        c.props.putAll(props);
        for (Item child : children) {
            c.children.add(child.copy());
        }
        return c;
    }

    void toXml(StringBuilder sb) {
        sb.append("<Item");
        Xml.attr(sb, "Id", id);
        Xml.attr(sb, "Type", type);
        Xml.attr(sb, "Name", name);
        Xml.attr(sb, "Folder", folder);
        sb.append("><Properties");
        for (Map.Entry<String, String> p : props.entrySet()) {
            Xml.attr(sb, p.getKey(), p.getValue());
        }
        sb.append("/><Items>");
        for (Item c : children) {
            c.toXml(sb);
        }
        sb.append("</Items></Item>");
    }
}
