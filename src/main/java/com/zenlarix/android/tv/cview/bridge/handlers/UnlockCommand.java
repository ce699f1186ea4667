/*
 * Releases the named lock on the shared ResourceLock instance and always answers through
 * errorToJson. It returns ERR_OK after release returns and ERR_BAD_PARAM when "name" is missing.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.runtime.ResourceLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Releases a lock by name.
 */
public final class UnlockCommand extends NativeHandlerBase
{
    private static final String TAG = UnlockCommand.class.toString();

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "unlock: " + params);

        ErrorCode error;
        if (!params.has("name")) {
            Log.e(TAG, "Wrong parameters: Got: " + params);
            error = ErrorCode.ERR_BAD_PARAM;
        }
        else {
            String lockName = params.getString("name");
            // ERR_OK is set only after release returns; if release throws, the exception leaves
            // handle with no reply.
            ResourceLock.getInstance().release(lockName);
            error = ErrorCode.ERR_OK;
        }
        return JsonResponses.errorToJson(error);
    }
}
