/*
 * Keeps a per-server event filter: a set of state ID strings that are filtered out, stored as JSON
 * under a single key. Like the state half of the alarm filter, it is loaded from JSON and changed
 * with setStateFiltered. apply prunes it against a list of RelatedCamera items and saves it
 * through ServerStore.
 */
package alarmfilter;

import app.ui.ViewUtils;

import android.content.Context;

import app.model.RelatedCamera;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFilter {

    // IDs of the states that are filtered out.
    private Set<String> states = new HashSet<>();

    public static EventFilter getCurrent() {
        ServerInfo serverInfo = ConnectionManager.getCurrentServer();
        // Requires a current server. Returns whatever that server's getEventFilter yields.
        return serverInfo.getEventFilter();
    }

    public EventFilter(String json) {
        loadFromJson(json);
    }

    /**
     * Keeps only the stored IDs that match a camera's ID. A null list leaves the set unchanged,
     * and an empty list clears it.
     */
    private void retainStates(List<RelatedCamera> cmmOutputCameraItemList) {
        Set<String> newStateSet = new HashSet<>();
        if (cmmOutputCameraItemList != null) {
            for(RelatedCamera item: cmmOutputCameraItemList) {
                newStateSet.add(item.getId().toString());
            }
            states.retainAll(newStateSet);
        }
    }

    public String getStatesString() {
        return ViewUtils.joinWithComma(states);
    }

    /** Same as {@link #getStatesString()}. */
    public String getSelectedIds() {
        return getStatesString();
    }

    public boolean isStateEnabled(UUID state) {
        return !states.contains(state.toString());
    }

    /** True when the state's ID is stored, the opposite of {@link #isStateEnabled}. */
    public boolean isSelected(UUID state) {
        return states.contains(state.toString());
    }

    /**
     * Compares sizes, not IDs: the result is true when the list is non-null and its size equals
     * the number of stored IDs, for example 4 cameras and 4 stored IDs.
     */
    public boolean containsAllStates(List<RelatedCamera> cmmOutputCameraItemList) {
        return cmmOutputCameraItemList != null && cmmOutputCameraItemList.size() == states.size();
    }

    /**
     * Clears the set before parsing and skips empty strings. A missing AC_EVENT_FILTER_STATES key
     * throws a JSONException that is only logged, leaving the set empty.
     */
    public void loadFromJson(String jsonString) {
        states.clear();
        if (jsonString == null || jsonString.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray statesArray = jsonObject.getJSONArray("AC_EVENT_FILTER_STATES");
            for(int i = 0; i < statesArray.length(); i++) {
                String state = statesArray.getString(i);
                if (!state.isEmpty()) {
                    states.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the JSON form that loadFromJson reads, or an empty string if building the object
     * fails.
     */
    public String toJson() {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("AC_EVENT_FILTER_STATES", new JSONArray(states));
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passing true removes the ID, so isStateEnabled returns true for it; passing false adds it.
     */
    public void setStateFiltered(UUID state, boolean filtered) {
        if (filtered) {
            states.remove(state.toString());
        } else {
            states.add(state.toString());
        }
    }

    /**
     * Prunes when a list is given, attaches this filter to the current server, then updates and
     * saves that server through ServerStore, in that order.
     */
    public void apply(Context context, List<RelatedCamera> cmmOutputCameraItemList) {
        if (cmmOutputCameraItemList != null) {
            retainStates(cmmOutputCameraItemList);
        }
        ServerInfo currentServer = ConnectionManager.getCurrentServer();
        currentServer.setEventFilter(this);

        ServerStore serverStore = new ServerStore(context);
        serverStore.updateServer(currentServer);
        serverStore.save();
    }
}
