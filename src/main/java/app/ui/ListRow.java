/*
 * Holds one entry of the outputs and events list: its kind, the name sent to the server, the title
 * shown, and whether it may be activated.
 */
package app.ui;

public class ListRow {

    /**
     * These row kinds are read by the adapter and the fragment. When a row is clicked, only OUTPUT
     * maps to TriggerOutput, and any other kind becomes TriggerEvent.
     */
    public static final int SECTION_HEADER = 0;
    public static final int GROUP_TITLE = 1;
    public static final int OUTPUT = 2;
    public static final int EVENT = 3;

    private String name = null;
    private String title;
    private int type = GROUP_TITLE;
    private boolean activatable;

    /**
     * Builds a group title row: type keeps its GROUP_TITLE default, name stays null and
     * activatable stays false.
     */
    public ListRow(String title) {
        this.title = title;
    }

    public ListRow(int type, String name, String title, boolean isActivatable) {
        this.name = name;
        this.title = title;
        this.type = type;
        this.activatable = isActivatable;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isActivatable() {
        return activatable;
    }

    public boolean isGroupTitle() {
        return type == GROUP_TITLE;
    }

    public boolean isSectionHeader() {
        return type == SECTION_HEADER;
    }
}
