/*
 * Holds one parsed server reply as plain values and lists, so screens can read it without touching
 * the parser. The static from method is the usual way in. It copies the scalar fields of a
 * Command, then converts each of its sub-item, output, event, export and history lists into the
 * nested value types declared here. Most getters come in several names that return the same field.
 * Every collection getter hands out the live collection, so a caller that changes it changes the
 * reply for every later reader.
 */
package app.model;

import app.comm.Command;
import app.comm.Command.CommandItem;
import com.velvoza.mobile.ux.RecentHistoryDialog;
import core.Recording;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The reply of the server to one command: type, name, result ("OK", "Error", ...), error code and
 * text, the output parameters, the item tree, and the lists some commands carry (cameras of a
 * view, outputs and events, exports, recordings, thumbnail data), plus the HTTP headers of the
 * reply. {@link #from(Command, Map)} builds it from the Command that ServerConnection parsed.
 */
public class CameraModels {

    /**
     * Stays null for the no-argument constructor, and toString then prints it as the text null.
     */
    private String type = null;
    private String name = null;
    /**
     * toString compares this to "Error" exactly and case-sensitively to decide whether error
     * details are printed.
     */
    private String result = null;
    private String errorString = null;
    /**
     * Zero unless set by the int constructor or copied from a Command; nothing here checks that it
     * agrees with result.
     */
    private int errorCode = 0;
    private int sequence = 0;
    /**
     * Holds the array reference that Command.getData returned, as it is, without a copy of its
     * own.
     */
    private byte[] data = null;

    /**
     * A single map behind getOutputParams, getProperties and getParameters, filled by putAll in
     * from; the three getters always return this same instance.
     */
    private HashMap<String, String> outputParams = new HashMap<>();
    /**
     * Declared as a Map but always a HashMap here; it stays empty when from is given null headers
     * or the reply was built by a constructor.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Holds top-level items only: nested items stay inside each RelatedCamera's children, which
     * getExportPackages does not search.
     */
    private List<RelatedCamera> items = new ArrayList<>();
    /**
     * Filled in the order of the Command's sub-items; when built by from, each entry is a plain
     * CameraItem, never a CameraGroup.
     */
    private Vector<CameraItem> cameras = new Vector<>();
    /**
     * Each inner list is one group converted by toEventOutputItems, keeping the group order and
     * item order of the Command.
     */
    private List<List<EventOutputItem>> outputs = new ArrayList<>();
    private List<List<EventOutputItem>> events = new ArrayList<>();
    private List<ExportTask> exportTasks = new ArrayList<>();
    /**
     * Holds one Recording per history range, in the Command's order, with start and end passed
     * through unchanged.
     */
    private List<Recording> recordings = new ArrayList<>();

    /**
     * An empty reply: no type, no result, error code 0.
     */
    public CameraModels() {
        super();
    }

    /**
     * An error reply with a known error code.
     *
     * @param code the error code
     */
    public CameraModels(int code) {
        // Sets type and result so toString shows the error code; name, error text and sequence
        // stay at their defaults and all lists stay empty.
        super();
        this.type = "Response";
        this.result = "Error";
        this.errorCode = code;
    }

    /**
     * A reply with a given type, result and error text.
     */
    public CameraModels(String type, String result, String error) {
        // None of the lists are filled here; from calls this constructor first and then copies the
        // rest.
        super();
        this.type = type;
        this.result = result;
        this.errorString = error;
    }

    /**
     * Builds the reply from a parsed Command.
     *
     * @param command the parsed reply; null gives null
     * @param headers the HTTP headers of the reply; may be null
     */
    public static CameraModels from(Command command, Map<String, String> headers) {
        // A null Command gives a null reply rather than an empty one, so callers must check the
        // result before use.
        if (command == null) {
            return null;
        }
        CameraModels models = new CameraModels(command.getType(), command.getResult(), command.getErrorString());
        models.name = command.getName();
        models.errorCode = command.getErrorCode();
        models.sequence = command.getSeq();
        models.data = command.getData();
        models.outputParams.putAll(command.getOutputParams());
        // Null headers are skipped, leaving the empty map, so getResponseHeaders never returns
        // null.
        if (headers != null) {
            models.responseHeaders.putAll(headers);
        }
        models.items.addAll(command.getItems());
        // Each sub-item becomes a camera. Its child count is turned into text and parsed back by
        // CameraItem, so a count of 4 arrives as the string 4 and is stored as 4.
        for (Command.SubItem sub : command.getSubItems()) {
            CameraItem camera = new CameraItem(sub.getId(), sub.getName(), sub.getType(),
                    String.valueOf(sub.getSubsCount()));
            // Resolution is set only when both sizes are positive; a 1920 by 0 source leaves the
            // camera at 0 by 0, which the width and height getters report as unknown.
            if (sub.getSrcWidth() > 0 && sub.getSrcHeight() > 0) {
                camera.setResolution(String.valueOf(sub.getSrcWidth()), String.valueOf(sub.getSrcHeight()));
            }
            models.cameras.add(camera);
        }
        // Outputs and events share one converter, so both keep the layout in which the first item
        // of a group is its title.
        for (List<CommandItem> group : command.getOutputItems()) {
            models.outputs.add(toEventOutputItems(group));
        }
        for (List<CommandItem> group : command.getEventItems()) {
            models.events.add(toEventOutputItems(group));
        }
        // Argument order matters: the queued time goes into createdAt and the completed time into
        // modifiedAt of ExportTask.
        for (Command.ExportSubItem task : command.getPendingTasks()) {
            models.exportTasks.add(new ExportTask(task.getId(), task.getName(), task.getCameraId(),
                    task.getCameraName(), task.getExportType(), task.getStartTime(), task.getEndTime(),
                    task.getQueuedTime(), task.getCompletedTime(), task.getSize(), task.getUser(),
                    task.getThumbnailLink(), task.getState(), task.getLink()));
        }
        for (RecentHistoryDialog.RecordingRange range : command.getHistory()) {
            models.recordings.add(new Recording(range.getStart(), range.getEnd()));
        }
        return models;
    }

    /**
     * Builds a list sized to the group, mapping key to name, value to title and label to cameraId.
     * Any non-zero flag value marks the item activatable, so flags 2 gives true and 0 gives false.
     */
    private static List<EventOutputItem> toEventOutputItems(List<CommandItem> group) {
        List<EventOutputItem> list = new ArrayList<>(group.size());
        for (CommandItem item : group) {
            list.add(new EventOutputItem(item.getKey(), item.getValue(), item.getLabel(), item.getFlags() != 0));
        }
        return list;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the result: "OK", "Error", ...; for an audio request, the audio URL
     */
    public String getResult() {
        return result;
    }

    /** Same as {@link #getResult()}. */
    public String getStatus() {
        return result;
    }

    /** Same as {@link #getResult()}: an audio request answers with the stream URL. */
    public String getStreamUrl() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Same as {@link #getErrorCode()}. */
    public int getStatusCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    /** Same as {@link #getErrorString()}. */
    public String getErrorMessage() {
        return errorString;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * @return the decoded data (a thumbnail), or null
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the live map of the output parameters
     */
    public HashMap<String, String> getOutputParams() {
        // Returns the same instance as getProperties and getParameters, so a put through any of
        // them shows in all three and in toString.
        return outputParams;
    }

    /** Same as {@link #getOutputParams()}. */
    public HashMap<String, String> getProperties() {
        return outputParams;
    }

    /** Same as {@link #getOutputParams()}. */
    public HashMap<String, String> getParameters() {
        return outputParams;
    }

    /**
     * @return the HTTP headers of the reply; empty when there were none
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * @return the top-level items of the reply
     */
    public List<RelatedCamera> getItems() {
        return items;
    }

    /** Same as {@link #getItems()}. */
    public List<RelatedCamera> getRelatedCameras() {
        return items;
    }

    /** Same as {@link #getItems()}. */
    public List<RelatedCamera> getItemsList() {
        return items;
    }

    /**
     * @return the output groups; item 0 of each group is its title
     */
    public List<List<EventOutputItem>> getOutputs() {
        return outputs;
    }

    /**
     * @return the event groups; item 0 of each group is its title
     */
    public List<List<EventOutputItem>> getEvents() {
        return events;
    }

    /**
     * @return the cameras of a view
     */
    public Vector<CameraItem> getCameras() {
        return cameras;
    }

    public List<ExportTask> getExportTasks() {
        return exportTasks;
    }

    /**
     * @return the items of type "Export": the export packages
     */
    public List<RelatedCamera> getExportPackages() {
        // Builds a new list on each call, so adding to it does not change the reply, though the
        // items in it are shared.
        List<RelatedCamera> packages = new ArrayList<>();
        for (RelatedCamera item : items) {
            // Type matching ignores case, so EXPORT and export both count; a null type never
            // matches, because the constant is the receiver of the call.
            if ("Export".equalsIgnoreCase(item.getType())) {
                packages.add(item);
            }
        }
        return packages;
    }

    /**
     * @return the export jobs (investigations): the items of the reply
     */
    public List<RelatedCamera> getExportJobs() {
        // Returns the same live list as getItems, unfiltered, so items of type Export appear here
        // as well.
        return items;
    }

    /**
     * @return the recorded periods (Sequences)
     */
    public List<Recording> getRecordings() {
        return recordings;
    }

    @Override
    public String toString() {
        // Builds a one-line summary: the scalars always, error details only for an Error result,
        // output parameters only when present, and for the items just their count.
        StringBuilder sb = new StringBuilder("CameraModels { seq: ");
        sb.append(sequence).append(", name: ").append(name).append(", type: ").append(type).append(", result: ")
                .append(result);
        // Exact match, so a result of error in lower case prints no code, while a reply from the
        // int constructor always does, for example error_code: 5.
        if ("Error".equals(result)) {
            sb.append(", error_code: ").append(errorCode);
            if (errorString != null) {
                sb.append(", error_string: ").append(errorString);
            }
        }
        if (!outputParams.isEmpty()) {
            // The map's own toString is wrapped in braces, giving text like outputParams: {
            // {Name=x} }.
            sb.append(", outputParams: { ").append(outputParams).append(" }");
        }
        if (!items.isEmpty()) {
            sb.append(", items size: ").append(items.size());
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * A camera (or other item) of a view.
     */
    public static class CameraItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * All fields are final except the resolution, which setResolution may change after
         * construction.
         */
        private final String id;
        private final String name;
        private final String type;
        private final int count;
        private int width = 0;
        private int height = 0;

        /**
         * @param id    the item id
         * @param name  the display name
         * @param type  the item type, for example "Camera"; may be null
         * @param count the number of child items as text; null or not a number gives 0
         */
        public CameraItem(String id, String name, String type, String count) {
            this.id = id;
            this.name = name;
            this.type = type;
            // Surrounding spaces are trimmed, so " 7 " gives 7, while null, empty text, 7a or a
            // number too large for an int all give 0.
            int parsed = 0;
            if (count != null) {
                try {
                    parsed = Integer.parseInt(count.trim());
                } catch (NumberFormatException e) {
                    parsed = 0;
                }
            }
            this.count = parsed;
        }

        public String getId() {
            return id;
        }

        /** Same as {@link #getId()}. */
        public String getCameraId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /** Same as {@link #getType()}. */
        public String getKind() {
            return type;
        }

        /**
         * @return the number of child items
         */
        public int getCount() {
            return count;
        }

        /** Same as {@link #getCount()}. */
        public int getChildCount() {
            return count;
        }

        /**
         * Sets the source resolution; values that are not numbers leave it unchanged.
         */
        public void setResolution(String width, String height) {
            // Both values are parsed before either field is written, so a valid width with a bad
            // height, such as 640 and x, keeps both the old width and the old height; a null
            // argument is caught the same way.
            try {
                int w = Integer.parseInt(width.trim());
                int h = Integer.parseInt(height.trim());
                this.width = w;
                this.height = h;
            } catch (NumberFormatException | NullPointerException e) {
                // keeps the earlier resolution
            }
        }

        /** @return the source width, 0 when unknown */
        public int getWidth() {
            return width;
        }

        /** @return the source height, 0 when unknown */
        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            // Returns only the name, which may be null, so any text built from the item shows its
            // display name.
            return name;
        }
    }

    /**
     * A view (or folder): an item that holds cameras.
     */
    public static class CameraGroup extends CameraItem {

        private static final long serialVersionUID = 1L;

        /**
         * The group's own list, separate from CameraModels.getCameras; from never creates groups,
         * so this list is filled only through addItem.
         */
        private final ArrayList<CameraItem> items = new ArrayList<>();

        public CameraGroup(String id, String name, String type, String count) {
            super(id, name, type, count);
        }

        /**
         * Appends with no duplicate check, so adding the same camera twice lists it twice; the
         * inherited count is not updated.
         */
        public void addItem(CameraItem item) {
            items.add(item);
        }

        /**
         * @return the live list of the cameras of this view
         */
        public ArrayList<CameraItem> getItems() {
            return items;
        }

        /** Same as {@link #getItems()}. */
        public ArrayList<CameraItem> getCameras() {
            return items;
        }
    }

    /**
     * An output or event of an outputs/events list. The first item of each group holds the group
     * title only.
     */
    public static class EventOutputItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String title;
        private final String cameraId;
        private final boolean activatable;

        /**
         * @param name        the object id; null for a group title
         * @param title       the display name
         * @param cameraId    the camera the output or event belongs to
         * @param activatable whether the user can trigger it
         */
        public EventOutputItem(String name, String title, String cameraId, boolean activatable) {
            this.name = name;
            this.title = title;
            this.cameraId = cameraId;
            this.activatable = activatable;
        }

        /** @return the object id */
        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getCameraId() {
            return cameraId;
        }

        public boolean isActivatable() {
            return activatable;
        }
    }

    /**
     * An export in progress or done, as listed by the server (Exports/Export).
     */
    public static class ExportTask implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        private final String name;
        private final String cameraId;
        private final String cameraName;
        private final String type;
        private final long startTime;
        private final long endTime;
        /**
         * Named createdAt, but CameraModels.from fills it with the queued time.
         */
        private final long createdAt;
        private final long modifiedAt;
        private final long size;
        private final String createdBy;
        private final String thumbnailLink;
        /**
         * Holds the raw state number as sent; no meaning is given to its values here.
         */
        private final int state;
        private final String link;

        public ExportTask(String id, String name, String cameraId, String cameraName, String type, long startTime,
                long endTime, long createdAt, long modifiedAt, long size, String createdBy, String thumbnailLink,
                int state, String link) {
            this.id = id;
            this.name = name;
            this.cameraId = cameraId;
            this.cameraName = cameraName;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
            this.createdAt = createdAt;
            this.modifiedAt = modifiedAt;
            this.size = size;
            this.createdBy = createdBy;
            this.thumbnailLink = thumbnailLink;
            this.state = state;
            this.link = link;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCameraId() {
            return cameraId;
        }

        public String getCameraName() {
            return cameraName;
        }

        /** @return the export format, for example "Avi" */
        public String getType() {
            return type;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        /** @return when the export was queued */
        public long getCreatedAt() {
            return createdAt;
        }

        /** @return when the export completed */
        public long getModifiedAt() {
            return modifiedAt;
        }

        public long getSize() {
            return size;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public String getThumbnailLink() {
            return thumbnailLink;
        }

        public int getState() {
            return state;
        }

        public String getLink() {
            return link;
        }
    }
}
