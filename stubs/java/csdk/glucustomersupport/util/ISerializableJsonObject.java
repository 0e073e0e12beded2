// Stand-in for the customer-support SDK: an object that writes itself as JSON.
package csdk.glucustomersupport.util;

import org.json.JSONException;
import org.json.JSONStringer;

public interface ISerializableJsonObject {
    void write(JSONStringer stringer) throws JSONException;
}
