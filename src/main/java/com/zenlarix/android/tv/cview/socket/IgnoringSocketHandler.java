package com.zenlarix.android.tv.cview.socket;

import android.util.Log;

import java.io.IOException;

import a.a.a.a_2.k;
import a.a.a.b_2.b_3;
import a.a.a.b_2.d_2;

/**
 * Accepts a socket and closes it as soon as it opens, using the close code given at construction.
 */
public class IgnoringSocketHandler extends b_3 {
    private final static String TAG = "b";
    private d_2.a_2 closeCode;

    public IgnoringSocketHandler(k request, d_2.a_2 closeCode) {
        super(request);
        this.closeCode = closeCode;
    }

    /**
     * The session closes right when it opens, so every later callback only logs.
     */
    @Override
    protected void a() {
        try {
            b(closeCode, "todo reason", false);
        } catch (IOException e) {
            Log.e(TAG, "onOpen: failed to close the session");
        }
    }

    @Override
    protected void a(d_2.a_2 code, String reason, boolean initiatedByRemote) {
        Log.d(TAG, "onClose: ignore message: " + "code: " + code + ", reason: " + reason + ", initiatedByRemote: " + initiatedByRemote);
    }

    @Override
    protected void a(d_2 frame) {
        Log.d(TAG, "onMessage: ignore message: " + frame.d());
    }

    @Override
    protected void a(IOException e) {
        Log.e(TAG, "onException: " + e.getMessage());
    }

    @Override
    protected void b(d_2 frame) {
        Log.v(TAG, "onPong: ignore pong");
    }
}
