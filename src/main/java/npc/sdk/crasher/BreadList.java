/*
 * Keeps breadcrumbs in an ordered list with at most one per key, guarded by the object's lock, and
 * writes them out as a JSON object.
 */
package npc.sdk.crasher;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The breadcrumbs, one for each key: adding a key again replaces its earlier value.
 */
public class BreadList {
    private final ArrayList<Breadcrumb> list = new ArrayList<Breadcrumb>();

    public synchronized void add(int index, Breadcrumb crumb) {
        for (int i = 0; i < list.size(); i++) {
            // Only the first match is removed; because add keeps keys unique, there is never a
            // second one.
            if (list.get(i).key.equals(crumb.key)) {
                list.remove(i);
                break;
            }
        }
        // The index is capped at the size after removal, so index 5 in a list of 2 appends at
        // position 2.
        list.add(Math.min(index, list.size()), crumb);
    }

    public synchronized JSONObject toJSONObject() throws JSONException {
        JSONObject o = new JSONObject();
        for (Breadcrumb crumb : list)
            o.put(crumb.key, crumb.value);
        return o;
    }
}
