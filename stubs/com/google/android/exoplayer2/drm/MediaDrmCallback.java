// Stand-in for ExoPlayer 2.8's drm.MediaDrmCallback, not served by any registry.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public interface MediaDrmCallback {
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, String mediaProvidedLicenseServerUrl) throws Exception;
}
