package com.zenlarix.android.tv.cview.core;

/**
 * Defines list of possible actions for ScreenEvent
 */
public enum ScreenAction {
    /**
     * Action indicating that screen content changed
     */
    OPEN_CONTENT("openContent"),

    OPEN_SCREEN("openScreen"),

    /**
     * Action indicating that screen has been activated
     */
    ACTIVATE("activate"),

    /**
     * Action indicating that screen has been de-activated
     */
    DEACTIVATE("deactivate");

    /**
     * Event name carried by each action, distinct from the enum constant's own name.
     */
    private final String eventName;

    ScreenAction(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Returns the camel-case event name, e.g. "openScreen" for OPEN_SCREEN.
     */
    public String getValue() {
        return eventName;
    }
}
