/*
 * Stand-in for J2V8's Releasable (J2V8 ships native code for x86_64 Linux only; this runtime runs
 * on Rhino, see V8).
 */
package com.eclipsesource.v8;

public interface Releasable {
    void release();
}
