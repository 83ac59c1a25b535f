package app.comm;

import android.util.Base64;

import app.model.RelatedCamera;
import app.model.ServerInfo;

import com.velvoza.mobile.ux.RecentHistoryDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A command sent to or received from the server.
 */
public class Command {

	/**
	 * Fields stay null or zero until set; toString prints them as they are, so an unset name, type
	 * or result shows as "null".
	 */
	private String id = null;
	private int seq = 0;
	private String type = null;
	private String name = null;
	private String result = null;
	/**
	 * Optional description.
	 */
	private String errorString = null;
	/**
	 * Optional error code.
	 */
	private int errorCode = 0;

	/**
	 * The params sent in the request.
	 */
	private HashMap<String, String> inputParams = new HashMap<String, String>();
	/**
	 * The params received in the response.
	 */
	private HashMap<String, String> outputParams = new HashMap<String, String>();

	private List<RelatedCamera> items = new ArrayList<RelatedCamera>();

	/**
	 * Vector methods are synchronized; every other collection here is a plain ArrayList or HashMap
	 * with no locking.
	 */
	private Vector<SubItem> subItems = new Vector<SubItem>();

	/**
	 * The history field.
	 */
	private List<RecentHistoryDialog.RecordingRange> history = new ArrayList<RecentHistoryDialog.RecordingRange>();

	/**
	 * List of output items. Current implementation works with lists of <code>CommandItem</code>s.
	 */
	private List<List<CommandItem>> outputItems = new ArrayList<List<CommandItem>>();
	/**
	 * addOutputItems and addEventItems each add one whole list as a single entry, so toString
	 * reports how many lists there are, not how many items.
	 */
	private List<List<CommandItem>> eventItems = new ArrayList<List<CommandItem>>();

	public class CommandItem {

		/**
		 * Defaults to 1; only the full constructor sets another value.
		 */
		private int flags = 1;
		private String key;
		private String value;
		private String label;

		/**
		 * A simple constructor for an item with flags=1.
		 * 
		 * @param key A data key.
		 * @param value A data value.
		 * @param label A data label.
		 */
		public CommandItem(String key, String value, String label) {
			this.key = key;
			this.value = value;
			this.label = label;
		}

		/**
		 * Full constructor.
		 * 
		 * @param flags The flags for this element.
		 * @param key A data key.
		 * @param value A data value.
		 * @param label A data label.
		 */
		protected CommandItem(int flags, String key, String value, String label) {
			this.flags = flags;
			this.key = key;
			this.value = value;
			this.label = label;
		}

		public int getFlags() {
			return flags;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Arbitrary additional data.
	 */
	private byte[] data = null;

	private List<ExportSubItem> pendingTasks = new ArrayList<ExportSubItem>();

	private List<ServerInfo> listeners = new ArrayList<ServerInfo>();

	/**
	 * Add an item to our list for this command.
	 * 
	 * @param item
	 */
	public void addEventItems(List<CommandItem> item) {
		eventItems.add(item);

	}

	public void addPendingTask(ExportSubItem item) {
		pendingTasks.add(item);
	}

	/**
	 * Add an input parameter to our list for the sent request.
	 * 
	 * @param key
	 * @param value
	 */
	public void addInputParam(String key, String value) {
		// A repeated key replaces the earlier value, and HashMap keeps no insertion order, so
		// params may print in any order.
		inputParams.put(key, value);
	}

	/**
	 * Add an item to our list for this command.
	 * 
	 * @param item
	 */
	public void addItem(RelatedCamera item) {
		items.add(item);
	}

	/**
	 * Add an output parameter to our list for the received response.
	 * 
	 * @param key
	 * @param value
	 */
	public void addOutputParam(String key, String value) {
		outputParams.put(key, value);
	}

	/**
	 * Add an output item to our list for this command.
	 * 
	 * @param item
	 */
	public void addOutputItems(List<CommandItem> item) {
		outputItems.add(item);
	}

	/**
	 * Add a recording range to our history list for this command.
	 * 
	 * @param range
	 */
	public void addHistoryEntry(RecentHistoryDialog.RecordingRange range) {
		history.add(range);
	}

	/**
	 * Add an item to our list for this command.
	 * 
	 * @param subItem
	 */
	public void addSubItem(SubItem subItem) {
		subItems.addElement(subItem);
	}

	/**
	 * Get the textual description of the error, if any.
	 * 
	 * @return a description of the error.
	 */
	public String getErrorString() {
		return errorString;
	}

	/**
	 * Get the error code, if any.
	 * 
	 * @return an error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Get the params sent in the request.
	 * 
	 * @return the request params, if any.
	 */
	public HashMap<String, String> getInputParams() {
		// Returns the live map, not a copy; changes made by the caller change this command.
		return inputParams;
	}

	/**
	 * Get the items of this command.
	 * 
	 * @return the items, if any.
	 */
	public List<RelatedCamera> getItems() {
		return items;
	}

	/**
	 * Get the (textual) command name.
	 * 
	 * @return the command name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the params received in the response.
	 * 
	 * @return the response params, if any.
	 */
	public HashMap<String, String> getOutputParams() {
		return outputParams;
	}

	/**
	 * Get the recording history ranges in the response.
	 * 
	 * @return the recording history ranges, if any.
	 */
	public List<RecentHistoryDialog.RecordingRange> getHistory() {
		return history;
	}

	/**
	 * Get the (textual) command result.
	 * 
	 * @return the command result.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Get the (textual) command type.
	 * 
	 * @return the command type.
	 */
	public String getType() {
		return type;
	}

	public int getSeq() {
		return seq;
	}

	/**
	 * @return the decoded data, or null
	 */
	public byte[] getData() {
		return data;
	}

	public Vector<SubItem> getSubItems() {
		return subItems;
	}

	public List<List<CommandItem>> getOutputItems() {
		return outputItems;
	}

	public List<List<CommandItem>> getEventItems() {
		return eventItems;
	}

	public List<ExportSubItem> getPendingTasks() {
		return pendingTasks;
	}

	/**
	 * Set the textual description of the error.
	 * 
	 * @param errorString
	 */
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	/**
	 * Set the error code.
	 * 
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Set the command name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A string representation of the values in this command.
	 * 
	 * @return A string representation of this command.
	 */
	@Override
	public String toString() {
		StringBuilder cmdSB = new StringBuilder("Command { seq: ");
		cmdSB.append(seq).append(", name: ").append(name).append(", type: ").append(type).append(", result: ")
				.append(result);
		// Error fields are printed only when result is exactly "Error" (case-sensitive); errorCode
		// is printed even when it is 0.
		if ("Error".equals(result)) {
			cmdSB.append(", error_code: ").append(errorCode);
			if (errorString != null) {
				cmdSB.append(", error_string: ").append(errorString);
			}
		}
		// Empty maps and lists are left out entirely; lists contribute only their sizes.
		if (inputParams != null && inputParams.size() > 0) {
			cmdSB.append(", inputParams: { ").append(inputParams).append(" }");
		}
		if (outputParams != null && outputParams.size() > 0) {
			cmdSB.append(", outputParams: { ").append(outputParams).append(" }");
		}
		if (subItems != null && subItems.size() > 0) {
			cmdSB.append(", subItems size: ").append(subItems.size());
		}
		if (outputItems != null && outputItems.size() > 0) {
			cmdSB.append(", output_items size: ").append(outputItems.size());
		}
		if (eventItems != null && eventItems.size() > 0) {
			cmdSB.append(", events_items size: ").append(eventItems.size());
		}

		cmdSB.append(" }");
		return cmdSB.toString();
	}

	/**
	 * Set the command result.
	 * 
	 * @param result
	 */
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Set the command sequence.
	 * 
	 * @param seq
	 */
	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * Set the data.
	 * 
	 * @param data Base64 encoded data.
	 */
	public void setData(String data) {
		// Cleared first so that a null argument, or a decode that throws on malformed Base64,
		// never leaves earlier bytes in place.
		this.data = null;
		if (data == null) {
			return;
		}
		this.data = Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Set the command type.
	 * 
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Create an empty command.
	 */
	public Command() {
		super();
	}

	/**
	 * Create a command with a given type and name.
	 * 
	 * @param type
	 * @param name
	 */
	public Command(String type, String name) {
		super();
		this.name = name;
		this.type = type;
	}

	/**
	 * Create an error response with a known error code.
	 * 
	 * @param code The error code.
	 */
	public Command(int code) {
		// Always a Response with result "Error", so toString includes the code; name and
		// errorString stay null.
		super();
		this.type = "Response";
		this.result = "Error";
		this.errorCode = code;
	}

	/**
	 * Create a command with a given type, result and error string.
	 * 
	 * @param type
	 * @param result
	 * @param error
	 */
	public Command(String type, String result, String error) {
		super();
		this.type = type;
		this.result = result;
		this.errorString = error;
	}

	/**
	 * An item in a command list.
	 */
	public static class SubItem implements Serializable {

		/**
		 * The id of this item.
		 */
		private String id;
		/**
		 * The name of this item.
		 */
		private String name;
		/**
		 * The type of this item.
		 */
		private String type;
		/**
		 * The number of sub-items (SubsCount).
		 */
		private int subsCount = 0;
		/**
		 * The source width.
		 */
		private int srcWidth = 0;
		/**
		 * The source height.
		 */
		private int srcHeight = 0;

		/**
		 * Create a new item.
		 * 
		 * @param id The id of the item.
		 * @param name The name of the item.
		 * @param type The type of the item.
		 * @param subsCount The number of sub-items.
		 */
		public SubItem(String id, String name, String type, String subsCount) {
			super();
			this.id = id;
			this.name = name;
			this.type = type;
			// A null or unparseable number leaves the field at 0; parse errors are swallowed.
			if (subsCount != null) {
				try {
					this.subsCount = Integer.parseInt(subsCount);
				} catch (Exception e) {
					/* do nothing */
				}
			}
		}

		/**
		 * Set the source width and height. Both default to zero.
		 * 
		 * @param srcWidth The source width.
		 * @param srcHeight The source height.
		 */
		public void setSourceSize(String srcWidth, String srcHeight) {
			// Each value is parsed on its own; null or non-numeric input keeps the current value.
			// For example, ("3", "x") sets the width to 3 and leaves the height unchanged.
			if (srcWidth != null) {
				try {
					this.srcWidth = Integer.parseInt(srcWidth);
				} catch (Exception e) {
					/* do nothing */
				}
			}
			if (srcHeight != null) {
				try {
					this.srcHeight = Integer.parseInt(srcHeight);
				} catch (Exception e) {
					/* do nothing */
				}
			}
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public int getSubsCount() {
			return subsCount;
		}

		public int getSrcWidth() {
			return srcWidth;
		}

		public int getSrcHeight() {
			return srcHeight;
		}
	}

	/**
	 * An export item in a command list.
	 */
	public class ExportSubItem {

		private String name;
		private String id;
		private String cameraId;
		private String cameraName;
		private String exportType;
		private long size;
		private String link;
		private String user;
		private int state;
		private long startTime;
		private long endTime;
		private long queuedTime;
		private long completedTime;
		private String thumbnailLink;

		public ExportSubItem(String id, String name, String cameraId, String cameraName, String exportType,
				long startTime, long endTime, long queuedTime, long completedTime, long size, String user,
				String thumbnailLink, int state, String link) {
			this.id = id;
			this.name = name;
			this.cameraId = cameraId;
			this.cameraName = cameraName;
			this.exportType = exportType;
			this.startTime = startTime;
			this.endTime = endTime;
			this.queuedTime = queuedTime;
			this.completedTime = completedTime;
			this.size = size;
			this.user = user;
			this.thumbnailLink = thumbnailLink;
			this.state = state;
			this.link = link;
		}

		public String getCameraId() {
			return cameraId;
		}

		public String getCameraName() {
			return cameraName;
		}

		public long getCompletedTime() {
			return completedTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public String getExportType() {
			return exportType;
		}

		public String getId() {
			return id;
		}

		public String getLink() {
			return link;
		}

		public String getName() {
			return name;
		}

		public long getQueuedTime() {
			return queuedTime;
		}

		public long getSize() {
			return size;
		}

		public long getStartTime() {
			return startTime;
		}

		public int getState() {
			return state;
		}

		public String getThumbnailLink() {
			return thumbnailLink;
		}

		public String getUser() {
			return user;
		}

		@Override
		public String toString() {
			// Ends with Object.toString, so the text closes with the class name and identity hash
			// code.
			return "ExportSubItem[" + " Name: " + getName() + ", Id: " + getId() + ", ExportType: " + getExportType()
					+ ", Size: " + getSize() + ", User: " + getUser() + ", State: " + getState() + ", StartTime: "
					+ getStartTime() + ", EndTime: " + getEndTime() + ", QueuedTime: " + getQueuedTime()
					+ ", CompletedTime: " + getCompletedTime() + ", CameraName: " + getCameraName() + ", CameraId: "
					+ getCameraId() + ", Link: " + getLink() + ", ThumbnailLink: " + getThumbnailLink() + "] "
					+ super.toString();
		}
	}

}
