/*
 * Names key events with the label that toString returns; REPEATED's label is REPEAT.
 */
package com.zenlarix.input.key;

public enum KeyAction {

    UP("UP"),
    DOWN("DOWN"),
    REPEATED("REPEAT"),
    LONG_PRESS("LONG_PRESS");

    private String label;

    KeyAction(String label) {
        this.label = label;
    }

    public static KeyAction fromFlags(boolean down, boolean repeat) {
        // Repeat wins over down, and fromFlags never yields LONG_PRESS.
        if (repeat) {
            return REPEATED;
        }
        return down ? KeyAction.DOWN : KeyAction.UP;
    }

    @Override
    public String toString() {
        return label;
    }
}
