/*
 * Counts interactions per key in a static map and mirrors the whole map as one JSON string in
 * private shared preferences after each change. initialize must run first: it stores the context
 * that load and save both use and replaces the map with what was saved earlier. recordInteraction
 * and reset each rewrite the saved string with a blocking commit.
 */
package app.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InteractionStore {
    static Map<String, Integer> interactionCounts = new HashMap<>();
    static Context appContext = null;

    public static void recordInteraction(String key) {
        if (key == null) return;
        if (interactionCounts == null) return;
        // Counting from 0 means a new key is stored as 1; recording "a" twice saves {"a":2}.
        Integer count = 0;
        if (interactionCounts.containsKey(key)) {
            count = interactionCounts.get(key);
        }
        count++;
        interactionCounts.put(key, count);
        save("HOTSPOTMAP", interactionCounts);
    }

    public static void reset() {
        if (interactionCounts == null) interactionCounts = new HashMap<>();
        interactionCounts.clear();
        save("HOTSPOTMAP", interactionCounts);
    }

    private static Map<String, Integer> load(String key) {
        Map<String, Integer> values = new HashMap<>();
        SharedPreferences preferences = appContext.getSharedPreferences("INTERACTIONS", Context.MODE_PRIVATE);
        if (preferences != null) {
            try {
                // When nothing has been saved yet, the default "{}" yields an empty map.
                String json = preferences.getString(key, new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String jsonKey = iterator.next();
                    // A value that is not an Integer makes the cast fail; the catch then keeps the
                    // entries read before it.
                    values.put(jsonKey, (Integer) jsonObject.get(jsonKey));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    private static void save(String key, Map<String, Integer> values) {
        SharedPreferences preferences = appContext.getSharedPreferences("INTERACTIONS", Context.MODE_PRIVATE);
        if (preferences != null) {
            String jsonString = new JSONObject(values).toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, jsonString);
            editor.commit();
        }
    }

    public static void initialize(Context context) {
        appContext = context;
        interactionCounts = load("HOTSPOTMAP");
        if (interactionCounts == null) interactionCounts = new HashMap<>();
    }

    public static String describe() {
        return interactionCounts.toString();
    }
}
