/*
 * Mutable holder of one notification's fields, filled by PushManager and read by PushSender; every
 * field may be null except targets.
 */
package push;

/**
 * A notification to show on the device: which server it came from, its title and text, its
 * category and the items (alarms, bookmarks or cameras) it refers to.
 */
public class PushMessage {

    private String serverId;
    private String title;
    private String message;
    private String category;
    /**
     * Starts empty, and setTargets swaps null for an empty array, so PushSender can read its
     * length and first element without a null check.
     */
    private String[] targets = new String[0];

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in this message.
     */
    public String[] getTargets() {
        return targets;
    }

    public void setTargets(String[] targets) {
        this.targets = targets == null ? new String[0] : targets;
    }
}
