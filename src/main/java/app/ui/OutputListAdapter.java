/*
 * Turns the shared ListRow list into views. Group titles and section headers get their own
 * disabled layouts, and every other row gets output_name_row. The row title is written into the
 * view's title TextView whenever one exists.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.siemens.siveillancevms.R;

import java.util.List;

public class OutputListAdapter extends ArrayAdapter<ListRow> {

    private List<ListRow> items;
    private Context context;

    public OutputListAdapter(Context context, int layout_id, List<ListRow> items) {
        super(context, layout_id, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListRow row = items.get(position);
        final boolean isGroupTitle = row.isGroupTitle();
        final boolean isSectionHeader = row.isSectionHeader();

        // find if old view is the correct type
        if (convertView != null) {
            // convertIsRow is true when the recycled view lacks clickable_list_row. A title or
            // header row sets exactly one of the two flags, so the test below holds for it
            // whatever convertView is. As a result, only output or event rows reuse a view, and
            // only one that contains clickable_list_row.
            final boolean convertIsRow = convertView.findViewById(R.id.clickable_list_row) == null;
            if (isGroupTitle != convertIsRow || isSectionHeader != convertIsRow)
                convertView = null;
        }
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (row.isGroupTitle()) {
                convertView = inflater.inflate(R.layout.view_title_row, null);
                convertView.setEnabled(false);
            } else if (row.isSectionHeader()) {
                convertView = inflater.inflate(R.layout.oe_header_row, null);
                convertView.setEnabled(false);
            } else
                convertView = inflater.inflate(R.layout.output_name_row, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);

        if (title != null) {
            title.setText(row.getTitle());
            title.setSelected(true);
        }

        return convertView;
    }
}
