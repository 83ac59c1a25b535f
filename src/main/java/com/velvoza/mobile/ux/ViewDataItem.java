package com.velvoza.mobile.ux;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Objects built by the constructor always have type VIEW, and only reading from a parcel sets
 * another type.
 */
public class ViewDataItem implements android.os.Parcelable {
	public enum ItemType { VIEW, TITLE_PUBLIC_VIEWS, TITLE_PRIVATE_VIEWS, TITLE_CAMERAS, ALL_MAPS_ID }
	private String name;
	private String tag;
	private String description;
	private ItemType type = ItemType.VIEW;
	private int id;

    public ViewDataItem(String name, String tag, String description, int id) {
		this.name = name;
		this.tag = tag;
		this.description = description;
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}

	public int getId() {
		return this.id;
	}
	
	public ItemType getType() {
		return this.type;
	}
	
	public boolean isViewItem() {
		return (this.getType() == ItemType.VIEW);
	}
	
    /**
     * Fields must be read in the order writeToParcel writes them: name, tag, id, description,
     * type.
     */
    public void readFromParcel(Parcel in) {
        name = in.readString();
        tag = in.readString();
        id = in.readInt();
        description = in.readString();
        // An empty or unknown name makes valueOf throw, so such items come back as VIEW.
        try {
        	type = ItemType.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
        	type = ItemType.VIEW;
        }
    }
	
    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer();
		// Tag and id are left out.
		sb.append('{').append(type).append(',').append(name).append(',').append(description).append('}');
		return sb.toString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.tag);
		dest.writeInt(this.id);
		dest.writeString(this.description);
        // A null type is written as an empty string, which readFromParcel turns into VIEW.
        dest.writeString(type == null ? "" : type.name());
	}   
	
	public static final Parcelable.Creator<ViewDataItem> CREATOR = new Parcelable.Creator<ViewDataItem>() {
	    public ViewDataItem createFromParcel(Parcel in) {
	        return new ViewDataItem(in);
	    }

	    public ViewDataItem[] newArray(int size) {
	        return new ViewDataItem[size];
	    }
	};

    public ViewDataItem(Parcel in) {
        readFromParcel(in);
    }
}
