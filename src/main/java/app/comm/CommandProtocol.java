/*
 * Holds only the header terminator; the private constructor keeps the class from being
 * instantiated.
 */
package app.comm;

/**
 * Framing of the command channel.
 */
public final class CommandProtocol {

    /** Ends every command sent to the server: an empty line after the last header line. */
    public static final char[] HEADER_TERMINATOR = { '\r', '\n', '\r', '\n' };

    private CommandProtocol() {
    }
}
