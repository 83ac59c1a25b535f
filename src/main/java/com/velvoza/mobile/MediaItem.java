/*
 * Plain data holders for media entries with titles, text fields and lists of related cameras.
 * MediaGroup adds a label and members. MediaClip adds capture details and formats its timestamp as
 * medium-style date and time text in one shared time zone.
 */
package com.velvoza.mobile;

import app.model.RelatedCamera;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MediaItem {

	/**
	 * Read once when the class loads, so later changes to the device's default time zone are not
	 * reflected in the formatted text.
	 */
	private static TimeZone timeZone = TimeZone.getDefault();

	/**
	 * Unlike the other text fields, title defaults to null rather than an empty string.
	 */
	public String title = null;
	public String subtitle = "";
	public String description = "";
	public String summary = "";
	public ArrayList<RelatedCamera> children = new ArrayList<RelatedCamera>();
	public ArrayList<RelatedCamera> related = new ArrayList<RelatedCamera>();

	public static class MediaGroup extends MediaItem {

		public String			label = "";
		public ArrayList<RelatedCamera> members = new ArrayList<RelatedCamera>();

	}

	public static class MediaClip extends MediaItem {

		public String	caption = "";
		public String	location = "";
		public String	owner = "";
		/**
		 * Milliseconds since the epoch, as passed to Date; the default 0 formats as the epoch
		 * instant in the shared zone.
		 */
		public long		timestamp = 0;
		public String	path = "";
		public RelatedCamera source = null;
		public String getDateText() {
			// A new formatter on each call uses the default locale current at that moment.
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			df.setTimeZone(timeZone);
			String text = df.format(new Date(timestamp));
			return text;
		}
		public String getTimeText() {
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			df.setTimeZone(timeZone);
			String text = df.format(new Date(timestamp));
			return text;
		}

	}

}
