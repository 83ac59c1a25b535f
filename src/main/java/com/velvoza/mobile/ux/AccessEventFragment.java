/*
 * Shows one access request on top of the door details screen. onCreate reads the request fields
 * from the arguments, with empty-string defaults. It also points the inherited itemId at the door,
 * keeping the request id in eventId. onViewCreated runs after that, once the view exists. It
 * inflates a request panel and inserts it just above the command buttons. It then fills the panel
 * with place, message and reason, time and date, and the cardholder's picture, name, roles and
 * properties.
 */
package com.velvoza.mobile.ux;

import app.model.RelatedCamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.siemens.siveillancevms.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import logging.Logger;

/**
 * Details of an access request: the door that made it, with its live video, state and commands,
 * and above the commands the request itself (where and when, its message and the cardholder).
 * <p>
 * Besides the door arguments it reads the request's: "ITEM_ID" is the request id, which the
 * commands are sent with, "EVENT_ITEM_SOURCE" and "EVENT_ITEM_SOURCE_ID" the door,
 * "EVENT_ITEM_MESSAGE", "EVENT_ITEM_REASON", "EVENT_ITEM_TIMESTAMP" and
 * "EVENT_ITEM_CARDHOLDER_DATA".
 */
public class AccessEventFragment extends DoorDetailsFragment {

    private static final String TAG = "AccessEventFragment";

    /**
     * The empty defaults let bindEventInfo call isEmpty and setText without null checks, even when
     * an argument is missing.
     */
    private String eventSource = "";
    private String eventMessage = "";
    private String eventReason = "";
    /**
     * Zero stands for no timestamp, since getLong returns 0 for a missing key; the time and date
     * views are then left as inflated.
     */
    private long eventTimestamp = 0;
    /**
     * This is null when the argument is absent, and then the cardholder section is never bound.
     */
    private AccessControlListFragment.CardholderInfo cardholder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its default, and itemId, eventId and title are not
        // touched here.
        if (args == null) {
            return;
        }
        eventSource = args.getString("EVENT_ITEM_SOURCE") != null ? args.getString("EVENT_ITEM_SOURCE") : "";
        String eventSourceId = args.getString("EVENT_ITEM_SOURCE_ID") != null ? args.getString("EVENT_ITEM_SOURCE_ID") : "";
        eventMessage = args.getString("EVENT_ITEM_MESSAGE") != null ? args.getString("EVENT_ITEM_MESSAGE") : "";
        eventReason = args.getString("EVENT_ITEM_REASON") != null ? args.getString("EVENT_ITEM_REASON") : "";
        // The value is taken as milliseconds since the epoch, which is what Date(long) expects.
        eventTimestamp = args.getLong("EVENT_ITEM_TIMESTAMP");
        cardholder = (AccessControlListFragment.CardholderInfo) args.getSerializable("EVENT_ITEM_CARDHOLDER_DATA");

        // The commands answer this request, so they go with its id; the state shown is the door's.
        eventId = itemId;
        // With no source id, itemId keeps the request id, so it ends up equal to eventId.
        if (!eventSourceId.isEmpty()) {
            itemId = eventSourceId;
        }
        title = eventSource;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The panel becomes a sibling of the buttons. If the buttons are missing or their parent
        // is not a ViewGroup, no panel is shown at all.
        View buttons = v.findViewById(R.id.layoutButtons);
        if (buttons == null || !(buttons.getParent() instanceof ViewGroup)) {
            Logger.debug(TAG, "No command area to show the request in");
            return;
        }
        ViewGroup parent = (ViewGroup) buttons.getParent();
        View info = getLayoutInflater().inflate(R.layout.access_event_info, parent, false);
        // Inserting at the buttons' own index pushes them down one place. For example, buttons at
        // index 2 go to 3 and the panel takes 2, which puts it right above them.
        parent.addView(info, parent.indexOfChild(buttons));
        bindEventInfo(info);
    }

    private void bindEventInfo(View info) {
        ((TextView) info.findViewById(R.id.txtEventPlace)).setText(eventSource);

        String message = eventMessage;
        // The reason goes on its own line after the message. "Denied" and "Card expired" give
        // "Denied\nCard expired", and an empty message leaves just "Card expired".
        if (!eventReason.isEmpty()) {
            message = message.isEmpty() ? eventReason : message + "\n" + eventReason;
        }
        ((TextView) info.findViewById(R.id.txtEventMessage)).setText(message);

        // The time in the locale's medium format and the date as abbreviated month, day and year,
        // both in the device's time zone, as on the event details.
        if (eventTimestamp != 0) {
            // The SimpleDateFormat uses the default locale and zone, and "dd" pads the day to two
            // digits, so day 5 prints as "05".
            Date eventDate = new Date(eventTimestamp);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            timeFormat.setTimeZone(TimeZone.getDefault());
            ((TextView) info.findViewById(R.id.txtEventTime)).setText(timeFormat.format(eventDate));
            ((TextView) info.findViewById(R.id.txtEventDate)).setText(new SimpleDateFormat("MMM dd, yyyy").format(eventDate));
        }

        if (cardholder != null) {
            bindCardholder(info);
        }
    }

    private void bindCardholder(View info) {
        info.findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);

        ImageView picture = info.findViewById(R.id.imgCardHolderImage);
        Bitmap bitmap = null;
        // A bad Base64 string is caught below. BitmapFactory returns null for bytes it can't
        // decode as an image. In both cases the picture is hidden.
        if (cardholder.pictureData != null && !cardholder.pictureData.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(cardholder.pictureData.getBytes(), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                Logger.debug(TAG, "Cardholder picture is not Base64");
            }
        }
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
            picture.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so no empty space is kept where the picture would be.
            picture.setVisibility(View.GONE);
        }

        ((TextView) info.findViewById(R.id.txtCardHolderName)).setText(cardholder.name);
        ((TextView) info.findViewById(R.id.txtCardHolderDescription)).setText(cardholder.roles);

        LinearLayout propertiesList = info.findViewById(R.id.cardHolderDetailsPropertiesList);
        // Name and roles are already shown at this point, so a cardholder without properties still
        // gets a visible section.
        if (cardholder.properties == null) {
            return;
        }
        for (RelatedCamera property : cardholder.properties) {
            if (property == null) {
                continue;
            }
            String value = property.getProperty("AccessControlCredentialHolderPropertyValue");
            // Properties whose value is a web address are not listed, as on the event details.
            if (value == null || Patterns.WEB_URL.matcher(value).matches()) {
                continue;
            }
            // Inflating against propertiesList without attaching gives the row that parent's
            // layout params. addView then appends the rows in the order the properties come.
            View row = getLayoutInflater().inflate(R.layout.access_ctrl_cardholder_details_list_item, propertiesList, false);
            ((TextView) row.findViewById(R.id.cardHolderDetailsListItemDescription))
                    .setText(property.getProperty("AccessControlCredentialHolderPropertyName"));
            ((TextView) row.findViewById(R.id.cardHolderDetailsListItemValue)).setText(value);
            propertiesList.addView(row);
        }
    }
}
