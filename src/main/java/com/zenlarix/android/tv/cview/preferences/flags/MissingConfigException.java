package com.zenlarix.android.tv.cview.preferences.flags;

/**
 * Exception thrown when a needed config hasn't been set
 */

class MissingConfigException extends Exception {
    MissingConfigException(String message) {
        super(message);
    }
}
