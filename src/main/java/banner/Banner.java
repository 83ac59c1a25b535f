/*
 * Keeps each property exactly as the setters received it, as text, and turns it into a display
 * value on every read. A missing or unreadable number reads as 0, and a missing or unreadable
 * colour reads as white text on black. Ordering compares message times as numbers first and falls
 * back to their raw text.
 */
package banner;

import android.graphics.Color;

/**
 * One entry of the server's scrolling banner, as the GetBanners response gives it: the text
 * (Entry), its colours, text size and style, an optional Base64 image, the scroll speed and the
 * refresh rate. Every property arrives as text; the getters parse it. Banners sort by message
 * time.
 */
public class Banner implements Comparable<Banner> {

    private String entry;
    private String foregroundColour;
    private String backgroundColour;
    private String messageTime;
    private String textSize;
    private String textStyle;
    private String image;
    private String speed;
    private String refreshRate;

    public Banner() {
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public void setForegroundColour(String foregroundColour) {
        this.foregroundColour = foregroundColour;
    }

    public void setBackgroundColour(String backgroundColour) {
        this.backgroundColour = backgroundColour;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public void setTextStyle(String textStyle) {
        this.textStyle = textStyle;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setRefreshRate(String refreshRate) {
        this.refreshRate = refreshRate;
    }

    public String getText() {
        return entry;
    }

    /** The Base64 encoded image, or null. */
    public String getImage() {
        return image;
    }

    public int getSpeed() {
        // The cast drops the fraction: "2.9" gives 2, while null, blank or "fast" give 0.
        return (int) parseNumber(speed, 0);
    }

    public int getRefreshInterval() {
        return (int) parseNumber(refreshRate, 0);
    }

    public float getTextSize() {
        return (float) parseNumber(textSize, 0);
    }

    public int getTextColor() {
        return parseColour(foregroundColour, Color.WHITE);
    }

    public int getBackgroundColor() {
        return parseColour(backgroundColour, Color.BLACK);
    }

    private static double parseNumber(String value, double fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // The trim lets padded text such as " 12 " parse. parseDouble also takes forms such as
            // "1e3", which gives 1000.0.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Accepts "#RRGGBB", "#AARRGGBB", a colour name, or a decimal or hexadecimal RGB number
     * (without an alpha part the colour is opaque).
     */
    private static int parseColour(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String v = value.trim();
        try {
            // Color.parseColor takes "#RRGGBB", "#AARRGGBB" and the colour names it knows.
            // Anything else throws IllegalArgumentException and falls through to the numeric forms
            // below.
            return Color.parseColor(v);
        } catch (IllegalArgumentException notNamed) {
            try {
                long rgb = v.startsWith("0x") || v.startsWith("0X")
                        ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
                // Values up to 0xFFFFFF carry no alpha, so 0xFF is set on top: "0x00FF00" gives
                // 0xFF00FF00, opaque green, and "16711680" gives opaque red. Larger values keep
                // their own top byte through the int cast, so "0x80FF0000" keeps alpha 0x80.
                return rgb <= 0xFFFFFFL ? (int) (0xFF000000L | rgb) : (int) rgb;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    @Override
    public int compareTo(Banner other) {
        // A missing or unreadable time counts as 0, and the fraction is dropped before comparing.
        long mine = (long) parseNumber(messageTime, 0);
        long theirs = (long) parseNumber(other.messageTime, 0);
        if (mine != theirs) {
            return Long.compare(mine, theirs);
        }
        // Equal numbers fall back to the raw text, so "5" sorts before "5.0" and the order stays
        // stable. A null time compares as "".
        String a = messageTime == null ? "" : messageTime;
        String b = other.messageTime == null ? "" : other.messageTime;
        return a.compareTo(b);
    }
}
