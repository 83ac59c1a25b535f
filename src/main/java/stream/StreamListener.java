/*
 * StreamSession passes -2 for every failure it reports and calls this on its recording thread.
 */
package stream;

/**
 * Told when an outgoing (push-to-talk) audio stream fails. Codes below 0 are local: -2 means the
 * network failed; other codes are the server's error codes.
 */
public interface StreamListener {
    void onStreamError(int errorCode);
}
