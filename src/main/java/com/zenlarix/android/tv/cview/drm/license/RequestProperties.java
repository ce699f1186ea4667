package com.zenlarix.android.tv.cview.drm.license;

import java.util.List;

/**
 * A mutable set of named request headers, read back by name or as a list of names.
 */
public interface RequestProperties {

    String getHeader(String key);

    List<String> getHeaderNames();

    void setHeader(String key, String value);
}
