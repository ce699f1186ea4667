package com.zenlarix.android.tv.cview.webapi;

import android.util.Log;
import android.util.Pair;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a V8 object graph to JSON; one instance holds per-parse state, so use it for a single
 * conversion.
 */
public class ParserV8Object {
    private static final String TAG = ParserV8Object.class.toString();

    private V8Object objectToParse;
    private ArrayList<Pair<V8Object, JSONObject>> v8Objects = new ArrayList<>();
    private ArrayList<Pair<V8Array, JSONArray>> v8Arrays = new ArrayList<>();

    public ParserV8Object(V8Object object) {
        this.objectToParse = object;
    }

    /**
     * Parses the object recursively; objects already visited are kept in a list so each one is converted only once.
     *
     * @param object to parse
     * @return object that holds all V8 object in JSON object
     * @throws JSONException
     */
    private JSONObject v8ObjectToJSONParser(V8Object object) throws JSONException {
        JSONObject obj = new JSONObject();

        if (object == null || object.isUndefined()) {
            Log.e(TAG, "v8ObjectToJSONParser: obj is null/undefined");
            return null;
        }

        // A repeated reference returns the JSON already built; a cyclic one finds none yet (null)
        // and is left out, as a null value is.
        for (int i = 0; i < this.v8Objects.size(); i++) {
            if (object.equals(this.v8Objects.get(i).first)) {
                return this.v8Objects.get(i).second;
            }

        }
        // A twin is stored because the caller releases its own handle right after recursion; twins
        // are freed in v8ObjectToJSON. The JSON is recorded once it is complete.
        int index = this.v8Objects.size();
        this.v8Objects.add(new Pair<>(object.twin(), null));

        String[] property = object.getKeys();
        for (String item : property) {

            switch (object.getType(item)) {
                case V8Value.UNDEFINED:
                    // JSONObject.put with null removes the key, so undefined and null properties
                    // do not appear in the result.
                    obj.put(item, null);
                    break;
                case V8Value.INTEGER:
                    obj.put(item, object.getInteger(item));
                    break;
                case V8Value.DOUBLE:
                    obj.put(item, object.getDouble(item));
                    break;
                case V8Value.BOOLEAN:
                    obj.put(item, object.getBoolean(item));
                    break;
                case V8Value.NULL:
                    obj.put(item, null);
                    break;
                case V8Value.STRING:
                    obj.put(item, object.getString(item));
                    break;
                case V8Value.V8_ARRAY:
                    V8Array array = object.getArray(item);
                    obj.put(item, v8ArrayToJSON(array));
                    array.release();
                    break;
                case V8Value.V8_OBJECT:
                    V8Object value = object.getObject(item);
                    obj.put(item, v8ObjectToJSONParser(value));
                    value.release();
                    break;
                default:
                    Log.w(TAG, "v8ObjectToJSONParser: unsupported case: " + object.getType(item) + " key: " + item);
                    break;
            }
        }
        this.v8Objects.set(index, new Pair<>(this.v8Objects.get(index).first, obj));
        return obj;
    }

    /**
     * Method that parsing the whole array into JSONArray recursively
     *
     * @param array which is the V8 Array that want to be JSONArray
     * @return JSONArray with all V8Array object
     * @throws JSONException
     */
    public JSONArray v8ArrayToJSON(V8Array array) throws JSONException {
        if (array == null) {
            Log.e(TAG, "v8ArrayToJSON: inputArray is null");
            return null;
        }
        JSONArray arr = new JSONArray();

        // Empty arrays return before being recorded, so they are never deduplicated.
        if (array.length() < 1) {
            return arr;
        }

        for (int i = 0; i < this.v8Arrays.size(); i++) {
            if (array.equals(this.v8Arrays.get(i).first)) {
                return this.v8Arrays.get(i).second;
            }

        }
        // As for objects, the JSON is recorded once complete, so a cyclic reference gets null.
        int index = this.v8Arrays.size();
        this.v8Arrays.add(new Pair<>(array.twin(), null));

        // Each element is converted by its own type, so arrays of mixed types keep their values.
        for (int i = 0; i < array.length(); i++) {
            int type = array.getType(i);
            switch (type) {
                case V8Value.UNDEFINED:
                    arr.put(null);
                    break;
                case V8Value.INTEGER:
                    arr.put(array.getInteger(i));
                    break;
                case V8Value.DOUBLE:
                    arr.put(array.getDouble(i));
                    break;
                case V8Value.BOOLEAN:
                    arr.put(array.getBoolean(i));
                    break;
                case V8Value.NULL:
                    arr.put(null);
                    break;
                case V8Value.STRING:
                    arr.put(array.getString(i));
                    break;
                case V8Value.V8_ARRAY: {
                    V8Array value = array.getArray(i);
                    arr.put(v8ArrayToJSON(value));
                    value.release();
                    break;
                }
                case V8Value.V8_OBJECT: {
                    V8Object value = array.getObject(i);
                    arr.put(v8ObjectToJSONParser(value));
                    value.release();
                    break;
                }
                default:
                    Log.w(TAG, "v8ArrayToJSON: unsupported case: " + type);
                    break;
            }
        }
        this.v8Arrays.set(index, new Pair<>(this.v8Arrays.get(index).first, arr));
        return arr;
    }

    /**
     * Converts the object passed in the constructor into JSON and releases the twins kept during parsing.
     *
     * @return return the v8 object that passed in constructor into JSONObject
     * @throws JSONException
     */
    public JSONObject v8ObjectToJSON() throws JSONException {
        if (objectToParse == null || objectToParse.isUndefined()) {
            Log.e(TAG, "v8ObjectToJSON: passed object is null/undefined");
            return null;
        }
        // Only this entry point releases the recorded twins, also when parsing throws; calling
        // v8ArrayToJSON directly leaves them held by this instance.
        JSONObject jsonObject;
        try {
            jsonObject = v8ObjectToJSONParser(this.objectToParse);
        } finally {
            for (int i = 0; i < v8Objects.size(); i++) {
                v8Objects.get(i).first.release();
            }
            v8Objects.clear();

            for (int j = 0; j < v8Arrays.size(); j++) {
                v8Arrays.get(j).first.release();
            }
            v8Arrays.clear();
        }
        return jsonObject;
    }
}
