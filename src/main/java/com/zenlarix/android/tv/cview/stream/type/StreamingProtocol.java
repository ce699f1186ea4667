/*
 * Streaming protocol constants, each holding a label string.
 */
package com.zenlarix.android.tv.cview.stream.type;

public enum StreamingProtocol {
    ZENMETOR ("ZENMETOR");

    String label;
    private StreamingProtocol(String name) { this.label = name; }

}
