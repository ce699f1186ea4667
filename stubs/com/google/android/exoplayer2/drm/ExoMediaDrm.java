// Stand-in for ExoPlayer 2.8's drm.ExoMediaDrm request types, not served by any registry.
package com.google.android.exoplayer2.drm;

/**
 * Declares no methods, unlike ExoPlayer's ExoMediaDrm, which declares session and key-request
 * methods such as openSession.
 */
public interface ExoMediaDrm {
    final class KeyRequest {
        private final byte[] data;
        private final String defaultUrl;

        public KeyRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }
}
