/*
 * Stand-in for J2V8's JavaCallback: Java code that a script calls as a function (see V8).
 */
package com.eclipsesource.v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
