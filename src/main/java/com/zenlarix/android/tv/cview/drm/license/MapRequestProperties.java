/*
 * Request headers backed by a HashMap, where setting a null value removes the header;
 * ExoLicenseDrmCallback fills one through applyHeaders and reads it back by name.
 */
package com.zenlarix.android.tv.cview.drm.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapRequestProperties implements RequestProperties {

    private Map<String, String> headers = new HashMap<>();
    private byte[] body = new byte[0];

    public MapRequestProperties() {
    }

    @Override
    public String getHeader(String key) {
        return headers.get(key);
    }

    @Override
    public List<String> getHeaderNames() {
        // The names are copied, so callers can set headers while looping over them; their order is
        // not defined.
        return new ArrayList<>(headers.keySet());
    }

    @Override
    public void setHeader(String key, String value) {
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
    }
}
