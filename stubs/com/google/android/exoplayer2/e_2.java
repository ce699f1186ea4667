// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: DefaultLoadControl and its Builder; the buffer sizes are kept, not used.
package com.google.android.exoplayer2;

public final class e_2 {
    public static final class a_2 {
        public a_2 a(com.google.android.exoplayer2.k.k allocator) {
            return this;
        }

        /**
         * Setters ignore their arguments, unlike ExoPlayer.
         */
        public a_2 a(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
            return this;
        }

        public a_2 a(int targetBytes) {
            return this;
        }

        public a_2 a(boolean prioritizeTime) {
            return this;
        }

        public e_2 a() {
            return new e_2();
        }
    }
}
