package com.zenlarix.android.tv.cview.bridge;

/**
 * Marker for handlers tied to an activity; MapApiHandler.detach() removes every handler that
 * implements it.
 */
public interface MethodHandler
{
}
