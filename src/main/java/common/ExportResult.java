/*
 * Carries a request's outcome as a fixed code and message plus a changeable map of named extras,
 * which setParams fills and getExtras exposes.
 */
package common;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a server request that failed or finished with a status: a numeric code, an
 * optional message and optional named extras (for example "ErrorCode" and "IsAlive" after an
 * address-book lookup).
 */
public class ExportResult {

    private final int code;
    private final String message;
    private final HashMap<String, String> extras = new HashMap<>();

    public ExportResult(int code) {
        this(code, null);
    }

    public ExportResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Same value as getCode; both read the one code field.
     */
    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live map, so a caller's changes show in this result and in toString.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Replaces all extras with params' entries; null leaves the extras empty.
     */
    public void setParams(HashMap<String, String> params) {
        extras.clear();
        if (params != null) {
            extras.putAll(params);
        }
    }

    @Override
    public String toString() {
        return "ExportResult{code=" + code + ", message=" + message + ", extras=" + extras + "}";
    }
}
