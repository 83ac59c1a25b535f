/*
 * Receives a query's outcome: the reply as JSON, or an error.
 */
package addressbook;

import org.json.JSONObject;

import common.ExportResult;

public interface AddressBookCallback {
    public void onResult(JSONObject json, ExportResult error);
}
