/*
 * Holds the message terminator shared by the video connections; the class cannot be instantiated.
 */
package common;

/**
 * Values shared by the video connections.
 */
public final class Constants {

    /** Ends every message sent to the server: an empty line after the last header line. */
    public static final String MESSAGE_TERMINATOR = "\r\n\r\n";

    private Constants() {
    }
}
