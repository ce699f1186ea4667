package com.zenlarix.android.tv.cview.preferences.flags;

/**
 * Exception thrown when the json config is invalid or lacks a required entry
 */

class ConfigException extends Exception {
    ConfigException(String message) {
        super(message);
    }
}
