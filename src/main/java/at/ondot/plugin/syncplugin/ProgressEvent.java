/*
 * Holds one job's progress counters: total is set once the size is known, loaded is set or
 * increased as work completes, and toJSONObject copies both into the object sent to the app.
 */
package at.ondot.plugin.syncplugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress of a running job, reported to the app as {loaded, total}.
 */
public class ProgressEvent {
    private long loaded;
    private long total;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public void addLoaded(long amount) {
        this.loaded += amount;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("loaded", loaded);
        json.put("total", total);
        return json;
    }
}
