/*
 * Names the DRM systems that a license callback can report as its scheme.
 */
package com.zenlarix.android.tv.cview.drm.license;

public enum DrmScheme {
    WIDEVINE,
    FAIRPLAY,
    PLAYREADY
}
