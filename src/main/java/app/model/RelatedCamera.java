/*
 * Models one node of a reply's item tree as fixed header fields plus two mutable parts: a property
 * map filled key by key, and a list of nested nodes that together form the tree. Many getters are
 * aliases over the same map or field, so every property lookup, whatever its name, reads one
 * HashMap.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One "Item" node of a server response: a type, a name, the folder it belongs to, an id, the
 * attributes of its "Properties" element and its nested items.
 */
public class RelatedCamera implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String name;
    /**
     * The "Folder" attribute; for a nested item created by the app, the id of its parent.
     */
    private final String parentId;
    /**
     * Null when absent, so getId and getSpeakerId can both return null.
     */
    private final UUID id;

    /**
     * Created with the object and never replaced, so getProperties always returns this same live
     * map.
     */
    private final HashMap<String, String> properties = new HashMap<>();
    /**
     * Appended to in addChild order, with no duplicate or cycle check.
     */
    private final List<RelatedCamera> children = new ArrayList<>();

    /**
     * @param type   the item type, for example "Camera" or "Export"
     * @param name   the display name
     * @param folder the folder or parent id; may be null
     * @param id     the item id; null when the server sent none or an invalid one
     */
    public RelatedCamera(String type, String name, String folder, UUID id) {
        this.type = type;
        this.name = name;
        this.parentId = folder;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * @return the live list of nested items
     */
    public List<RelatedCamera> getChildren() {
        return children;
    }

    public void addChild(RelatedCamera child) {
        children.add(child);
    }

    /**
     * Adds a property; a repeated key replaces the earlier value.
     */
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * @return the property value, or null when the item has no such property
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /** Same as {@link #getProperty(String)}. */
    public String getAttribute(String key) {
        return getProperty(key);
    }

    /** Same as {@link #getProperty(String)}. */
    public String getFlag(String key) {
        return getProperty(key);
    }

    /** Same as {@link #getProperty(String)}; user rights are sent as item properties. */
    public String getRight(String key) {
        return getProperty(key);
    }

    /** Same as {@link #getProperty(String)}. */
    public String getValue(String key) {
        return getProperty(key);
    }

    /**
     * @return the live property map
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }

    /**
     * A speaker item is addressed by its own id.
     */
    public UUID getSpeakerId() {
        return id;
    }

    /**
     * @return the "Description" property, or null
     */
    public Object getDescription() {
        // Declared as Object, though the value is the String property or null.
        return getProperty("Description");
    }

    @Override
    public String toString() {
        // Prints only the number of children rather than their contents, so even a deep tree gives
        // one short line.
        return "RelatedCamera { type: " + type + ", name: " + name + ", id: " + id + ", properties: "
                + properties + ", children: " + children.size() + " }";
    }
}
