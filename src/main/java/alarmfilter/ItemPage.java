package alarmfilter;

import com.velvoza.mobile.MediaItem;

import java.util.List;

public class ItemPage {
    public List<MediaItem> items;
    public int totalCount;
    public int systemsCount;

    /**
     * Stores the list reference, the total item count and the systems count as given, with no checks.
     */
    public ItemPage(List<MediaItem> items, int totalCount, int systemsCount) {
        this.items = items;
        this.totalCount = totalCount;
        this.systemsCount = systemsCount;
    }
}
