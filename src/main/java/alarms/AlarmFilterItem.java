/*
 * Holds one filter option whose fields are fixed when it is built; the level string becomes the
 * int that getValue returns.
 */
package alarms;

import java.util.UUID;

/**
 * One alarm state or priority option from the server's alarm filter list: its id, its display
 * name and its numeric level.
 */
public class AlarmFilterItem {

    private final UUID id;
    private final String name;
    private final int value;

    public AlarmFilterItem(String id, String name, String level) {
        // A malformed id makes UUID.fromString throw, and a null id throws NullPointerException,
        // so no item is built.
        this.id = UUID.fromString(id);
        this.name = name;
        this.value = parseLevel(level);
    }

    private static int parseLevel(String level) {
        // A null, blank or non-numeric level gives 0; " 7 " is trimmed and gives 7.
        if (level == null) {
            return 0;
        }
        try {
            return Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
