/*
 * Read access to a license server response: its status code as a string, its headers and its body.
 */
package com.zenlarix.android.tv.cview.drm.license;

public interface DrmResponse {

    String getStatusCode();

    String getHeader(String key);

    byte[] getBody();
}
