// Stand-in for ExoPlayer 2.8's DefaultAllocator (obfuscated "k.k"), not served by any registry.
package com.google.android.exoplayer2.k;

public final class k {
    /**
     * Both arguments are dropped; ExoPlayer's allocator keeps them.
     */
    public k(boolean trimOnReset, int individualAllocationSize) {
    }
}
