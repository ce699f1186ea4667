package com.zenlarix.android.tv.cview.bridge;

/**
 * Marker for handlers tied to an activity; MapApiHandler.start() removes every handler that
 * implements it.
 */
public interface MethodHandler
{
}
