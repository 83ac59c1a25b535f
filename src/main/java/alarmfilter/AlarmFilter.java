/*
 * Keeps a per-server alarm filter: sets of state and priority IDs that are filtered out, plus a
 * my-alarms-only flag. An instance is built from JSON, changed through the setters and written
 * back with toJson. apply removes IDs that are no longer offered, attaches the filter to
 * ConnectionManager's current server and, when a Context is given, saves that server through
 * ServerStore. The enabled checks read the same sets the setters write, so a stored ID always
 * makes its check report disabled.
 */
package alarmfilter;

import alarms.AlarmFilterItem;

import app.ui.ViewUtils;

import android.content.Context;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmFilter {

    private boolean myAlarmsOnly = false;
    // IDs of the states and priorities that are filtered out.
    private Set<String> alarmStates = new HashSet<>();
    /**
     * Lookups use UUID.toString(), so an entry matches only if it was stored in exactly that text
     * form.
     */
    private Set<String> alarmPriorities = new HashSet<>();

    /**
     * Returns the filter held by the current server, or null when no server is current.
     */
    public static AlarmFilter getInstance() {
        ServerInfo currentServer = ConnectionManager.getCurrentServer();
        if (currentServer != null) {
            return currentServer.getAlarmFilter();
        }
        return null;
    }

    /**
     * Delegates to loadFromJson, so a null or empty string yields an empty filter with
     * myAlarmsOnly false.
     */
    public AlarmFilter(String str) {
        loadFromJson(str);
    }

    /**
     * Drops stored IDs that are not among the offered items. A missing "States" or "Priorities"
     * key leaves that set untouched, while a present but empty list clears it. For example, stored
     * {a,b,c} with offered states {b,c,d} keeps {b,c}.
     */
    private void retainFilters(Map<String, List<AlarmFilterItem>> filters) {
        List<AlarmFilterItem> stateItems = filters.get("States");
        List<AlarmFilterItem> priorityItems = filters.get("Priorities");

        Set<String> newStateSet = new HashSet<>();
        Set<String> newPrioritySet = new HashSet<>();
        if (stateItems != null) {
            for(AlarmFilterItem item: stateItems) {
                newStateSet.add(item.getId().toString());
            }
            alarmStates.retainAll(newStateSet);
        }

        if (priorityItems != null) {
            for(AlarmFilterItem item: priorityItems) {
                newPrioritySet.add(item.getId().toString());
            }
            alarmPriorities.retainAll(newPrioritySet);
        }
    }

    public String getPrioritiesString() {
        return ViewUtils.joinWithComma(alarmPriorities);
    }

    public String getStatesString() {
        return ViewUtils.joinWithComma(alarmStates);
    }

    /** Same as {@link #getStatesString()}. */
    public String getStates() {
        return getStatesString();
    }

    /** Same as {@link #getPrioritiesString()}. */
    public String getPriorities() {
        return getPrioritiesString();
    }

    /**
     * Adds the item counts of both lists, counting a missing key as zero, and compares the sum
     * with the total number of stored IDs. With 3 states and 2 priorities it is true whenever 5
     * IDs are stored across both sets; null input returns false.
     */
    public boolean hasAllEntries(Map<String, List<AlarmFilterItem>> filters) {
        if (filters == null) {
            return false;
        }
        int allFiltersCount = 0;
        List<AlarmFilterItem> stateItems = filters.get("States");
        List<AlarmFilterItem> priorityItems = filters.get("Priorities");

        if (stateItems != null) {
            allFiltersCount = allFiltersCount + stateItems.size();
        }

        if (priorityItems != null) {
            allFiltersCount = allFiltersCount + priorityItems.size();
        }

        return alarmStates.size() + alarmPriorities.size() == allFiltersCount;
    }

    /**
     * Enabled means the ID is absent from the set, so a priority that was never stored counts as
     * enabled; a null UUID throws NullPointerException.
     */
    public boolean isPriorityEnabled(UUID priority) {
        return !alarmPriorities.contains(priority.toString());
    }

    public boolean isStateEnabled(UUID state) {
        return !alarmStates.contains(state.toString());
    }

    /** True when the priority's ID is stored, the opposite of {@link #isPriorityEnabled}. */
    public boolean hasPriority(UUID priority) {
        return alarmPriorities.contains(priority.toString());
    }

    /** True when the state's ID is stored, the opposite of {@link #isStateEnabled}. */
    public boolean hasState(UUID state) {
        return alarmStates.contains(state.toString());
    }

    /**
     * Clears everything first, so old and new values never mix. Keys are read in the order
     * MY_ALARMS_ONLY, states, priorities. A JSONException, for example from a missing key, stops
     * reading at that point and is only logged, keeping whatever was added before it. Empty
     * strings are skipped.
     */
    public void loadFromJson(String str) {
        this.myAlarmsOnly = false;
        this.alarmStates.clear();
        this.alarmPriorities.clear();
        if (str == null || str.isEmpty()) {
            return;
        }

        try {
            JSONObject jSONObject = new JSONObject(str);
            this.myAlarmsOnly = jSONObject.getBoolean("MY_ALARMS_ONLY");
            JSONArray jSONArray = jSONObject.getJSONArray("ALARM_FILTER_STATES");
            for (int i = 0; i < jSONArray.length(); i = i + 1) {
                String string =jSONArray.getString(i);
                if (!string.isEmpty()) {
                    this.alarmStates.add(string);
                }
            }

            jSONArray = jSONObject.getJSONArray("ALARM_FILTER_PRIORITIES");
            for (int i = 0; i < jSONArray.length(); i = i + 1) {
                String string = jSONArray.getString(i);
                if (!string.isEmpty()) {
                    this.alarmPriorities.add(string);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isMyAlarmsOnly() {
        return this.myAlarmsOnly;
    }

    /** Same as {@link #isMyAlarmsOnly()}. */
    public boolean isOnlyMine() {
        return isMyAlarmsOnly();
    }

    /**
     * Writes the same three keys that loadFromJson reads, so the output can be passed back to the
     * constructor. On a JSONException it returns an empty string, which loads as an empty filter.
     */
    public String toJson() {
        String result;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("MY_ALARMS_ONLY", this.myAlarmsOnly);
            // The array order follows HashSet iteration, so the order of IDs in the output is not
            // fixed.
            jSONObject.put("ALARM_FILTER_STATES", new JSONArray(this.alarmStates));
            jSONObject.put("ALARM_FILTER_PRIORITIES", new JSONArray(this.alarmPriorities));
            result = jSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public void setMyAlarmsOnly(boolean myAlarmsOnly) {
        this.myAlarmsOnly = myAlarmsOnly;
    }

    /**
     * Passing true removes the ID, so isPriorityEnabled then returns true; passing false adds it.
     * Repeating a call with the same arguments changes nothing.
     */
    public void setPriorityFiltered(UUID priority, boolean filtered) {
        if (filtered) {
            alarmPriorities.remove(priority.toString());
        } else {
            alarmPriorities.add(priority.toString());
        }
    }

    public void setStateFiltered(UUID state, boolean filtered) {
        if (filtered) {
            alarmStates.remove(state.toString());
        } else {
            alarmStates.add(state.toString());
        }
    }

    /**
     * Prunes against the offered filters when they are given, then attaches this object to the
     * current server. With a null Context it stops there, so the change stays in memory only.
     * Otherwise updateServer runs before save, so the saved server data includes this filter.
     */
    public void apply(Context context, Map<String, List<AlarmFilterItem>> filters) {
        if (filters != null) {
            retainFilters(filters);
        }

        ServerInfo currentServer = ConnectionManager.getCurrentServer();
        currentServer.setAlarmFilter(this);
        if (context == null) {
            return;
        }

        ServerStore serverStore = new ServerStore(context);
        serverStore.updateServer(currentServer);
        serverStore.save();
    }
}
