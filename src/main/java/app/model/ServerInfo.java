/*
 * Holds the description of one server as received: identity, address, version, times, a property
 * map, and its related cameras split by kind. Only the full constructor sorts the related items.
 * The no-argument one leaves every field null or zero, and the class offers getters but no
 * setters.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ServerInfo implements Serializable {

    //region Instance Variables
    private UUID uuid;
    private String name;
    private String address;
    private String version;
    private String description;
    private int index;

    private long startTime;
    private long updateTime;
    private long expireTime;
    private long syncTime;

    private HashMap<String, String> properties;

    private List<RelatedCamera> cameras;
    private List<RelatedCamera> exports;
    //endregion

    public ServerInfo() {

    }

    /**
     * relatedCameras and each item's type must be non-null, since both are dereferenced.
     * properties is kept as the same map reference that was passed in.
     */
    public ServerInfo(UUID uuid, String name, String address, String version, String description, int index, long startTime, long updateTime, long expireTime, long syncTime, HashMap<String, String> properties, List<RelatedCamera> relatedCameras) {
        this.uuid = uuid;
        this.name = name;
        this.address = address;
        this.version = version;
        this.description = description;
        this.index = index;
        this.startTime = startTime;
        this.updateTime = updateTime;
        this.expireTime = expireTime;
        this.syncTime = syncTime;
        this.properties = properties;
        // Type matching ignores case, so 'camera' and 'EXPORT' both count, and items of any other
        // type are dropped. For example, types Camera, export and Map give one camera and one
        // export, and Map is discarded.
        List<RelatedCamera> cameras = new ArrayList<>(relatedCameras.size());
        List<RelatedCamera> exports = new ArrayList<>();
        for (RelatedCamera relatedCamera : relatedCameras) {
            String type = relatedCamera.getType();
            if (type.compareToIgnoreCase("Camera") == 0) {
                cameras.add(relatedCamera);
            } else if (type.compareToIgnoreCase("Export") == 0) {
                exports.add(relatedCamera);
            }
        }
        this.cameras = cameras;
        // exports stays null rather than empty when nothing matched, while cameras is always a
        // list after this constructor, possibly empty.
        if (!exports.isEmpty()) {
            this.exports = exports;
        }
    }

    public List<RelatedCamera> getCameras() {
        return cameras;
    }

    public String getAddress() {
        return address;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<RelatedCamera> getExports() {
        return exports;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the state of an export or investigation ("InProgress", ...): the fourth constructor
     * argument, kept as the version
     */
    public String getState() {
        return version;
    }

    public int getIndex() {
        return index;
    }
}
