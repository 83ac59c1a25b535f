/*
 * Turns the server's grouped outputs and events into flat ListRow lists for the fragment's
 * adapter. Under the key "Outputs" or "Events", each map entry is a list of groups. In each group,
 * element 0 only supplies the group title and the later elements become rows. The fragment calls
 * addOutputs first on an empty list, which is the only case in which that method adds the outputs
 * header. addEvents then appends its own section after it.
 */
package app.ui;

import android.content.Context;

import com.siemens.siveillancevms.R;

import java.util.HashMap;
import java.util.List;

import app.model.CameraModels.EventOutputItem;

public class OutputEventsBuilder {

    private Context context;

    public OutputEventsBuilder(Context context) {
        this.context = context;
    }

    public void addEvents(List<ListRow> rows, HashMap<String, List<List<EventOutputItem>>> groupedItemsMap) {
        if (groupedItemsMap != null) {
            // A null map, or a missing or empty "Events" list, adds nothing. Otherwise the header
            // is added before any group is checked, so it appears even if no group has members.
            List<List<EventOutputItem>> outputs_groups = groupedItemsMap.get("Events");
            if (outputs_groups != null && outputs_groups.size() > 0) {
                rows.add(new ListRow(ListRow.SECTION_HEADER, null, context.getString(R.string.oe_header_events), false));

                for (List<EventOutputItem> events_group : outputs_groups) {
                    // A group holding only its title element yields no rows. An empty title skips
                    // the title row, but unlike in addOutputs, that group's events are still
                    // listed.
                    if (events_group.size() > 1) {
                        String groupName = events_group.get(0).getTitle();
                        if (!"".equals(groupName))
                            rows.add(new ListRow(groupName));

                        for (int i = 1; i < events_group.size(); i++) {
                            EventOutputItem event = events_group.get(i);
                            rows.add(new ListRow(ListRow.EVENT, event.getName(), event.getTitle(), event.isActivatable()));
                        }
                    }
                }
            }
        }
    }

    public void addOutputs(List<ListRow> rows, HashMap<String, List<List<EventOutputItem>>> groupedItemsMap) {
        if (groupedItemsMap != null) {
            List<List<EventOutputItem>> outputs_groups = groupedItemsMap.get("Outputs");
            if (outputs_groups != null && outputs_groups.size() > 0) {

                List<EventOutputItem> no_group_outputs = null;

                if (rows.size() == 0) {
                    rows.add(new ListRow(ListRow.SECTION_HEADER, null, context.getString(R.string.oe_header_outputs), false));
                }

                for (List<EventOutputItem> actual_outputs_group : outputs_groups) {
                    if (actual_outputs_group.size() > 1) {
                        String groupName = actual_outputs_group.get(0).getTitle();
                        // Untitled groups are held back and listed after all titled groups, under
                        // the no-group heading. Example: [[Doors, d1, d2], ["", x1]] on an empty
                        // list gives header, Doors, d1, d2, no-group title, x1.
                        if (!"".equals(groupName)) {
                            rows.add(new ListRow(groupName));

                            for (int i = 1; i < actual_outputs_group.size(); i++) {
                                EventOutputItem output_item = actual_outputs_group.get(i);
                                rows.add(new ListRow(ListRow.OUTPUT, output_item.getName(), output_item.getTitle(), output_item.isActivatable()));
                            }
                        } else
                            no_group_outputs = actual_outputs_group;
                    }
                }

                if (no_group_outputs != null && no_group_outputs.size() > 1) {
                    rows.add(new ListRow(context.getString(R.string.oe_outputs_no_group)));

                    for (int i = 1; i < no_group_outputs.size(); i++) {
                        EventOutputItem output_item = no_group_outputs.get(i);
                        rows.add(new ListRow(ListRow.OUTPUT, output_item.getName(), output_item.getTitle(), output_item.isActivatable()));
                    }
                }
            }
        }
    }
}
