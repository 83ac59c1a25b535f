/*
 * Copies the push data into a map whose keys are lower-cased, and every getter lower-cases its key
 * too, so a key is found whatever case the sender used. Values come back as stored, or null when
 * absent.
 */
package push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data part of a cloud push message. Keys are matched without regard to case; the targets
 * arrive as one comma separated value.
 */
public class PushPayload {

    private final Map<String, String> data = new HashMap<>();

    public PushPayload(Map<String, String> data) {
        if (data != null) {
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (e.getKey() != null) {
                    // Locale.ROOT makes lower-casing the same on every device locale; if two keys
                    // differ only in case, which value survives depends on the map's iteration
                    // order.
                    this.data.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
        }
    }

    public String get(String key) {
        return data.get(key.toLowerCase(Locale.ROOT));
    }

    public String getServerId() {
        return get("ServerId");
    }

    public String getTitle() {
        return get("Title");
    }

    /** The "Message" value, or "Body" when there is none. */
    public String getMessage() {
        String message = get("Message");
        // An empty "Message" still wins over "Body", since only null falls through.
        return message != null ? message : get("Body");
    }

    public String getCategory() {
        return get("Category");
    }

    public List<String> getTargets() {
        String value = get("Targets");
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> targets = new ArrayList<>();
        // E.g. " a, ,b " yields ["a", "b"]: each part is trimmed and blank parts are dropped.
        for (String t : value.split(",")) {
            if (!t.trim().isEmpty()) {
                targets.add(t.trim());
            }
        }
        return targets;
    }
}
