package alarmfilter;

import com.velvoza.mobile.MediaItem;

import java.util.List;

public class ItemPage {
    public List<MediaItem> items;
    public int rangeStart;
    public int rangeEnd;

    /**
     * Stores the list reference and bounds as given, with no range checks.
     */
    public ItemPage(List<MediaItem> items, int rangeStart, int rangeEnd) {
        this.items = items;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
}
