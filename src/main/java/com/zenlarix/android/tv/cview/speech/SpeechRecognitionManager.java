/*
 * Wraps Android's SpeechRecognizer as a process-wide singleton that runs one recognition session
 * at a time and passes its events to two sets of listeners. Each partial result replaces
 * recognizedText and goes to the SpeechRecognitionListeners, which also get ready, RMS and stopped
 * events. When speech ends, the latest text goes to every SpeechCommandListener as a command or a
 * search, depending on the mode given to start, and the session is stopped. An error also stops
 * it. The listening flag, guarded by the instance monitor, keeps start and stop paired.
 */
package com.zenlarix.android.tv.cview.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognitionManager implements RecognitionListener {
    private static final String tag = SpeechRecognitionManager.class.toString();

    /**
     * Receives the text once per session, through onCommand or onSearch depending on the session
     * mode; in UNKNOWN mode neither is called.
     */
    public interface SpeechCommandListener {
        void onCommand(String recognized);
        void onSearch(String recognized);
    }

    public enum SpeechMode {
        SEARCH,
        COMMAND,
        UNKNOWN
    }

    /**
     * Progress callbacks for a session: onPartialText carries the joined partial text, and onRms
     * carries the input level.
     */
    public interface SpeechRecognitionListener {
        void onStopped();
        void onReady();
        void onRms(float rms);
        void onPartialText(String rec);
    }

    private static SpeechRecognitionManager instance = null;

    /**
     * Only the context passed to the first getInstance call is kept; contexts passed later are
     * ignored.
     */
    private Context context;
    private boolean listening;
    private SpeechRecognizer recognizer;
    private final List<SpeechCommandListener> commandListeners = new ArrayList<>();
    private final List<SpeechRecognitionListener> listeners = new ArrayList<>();
    private SpeechMode mode = SpeechMode.UNKNOWN;
    /**
     * Holds the latest partial text, because onResults does not update it; onEndOfSpeech therefore
     * reports the last partial text, or an empty string if none arrived.
     */
    private String recognizedText = "";

    private SpeechRecognitionManager(Context ctx) {
        this.context = ctx;
    }

    public static SpeechRecognitionManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (SpeechRecognitionManager.class) {
                if (instance == null) {
                    instance = new SpeechRecognitionManager(ctx);
                }
            }
        }

        return instance;
    }

    /**
     * Starts a recognition session in the given mode; partial results are asked for, since the
     * last partial text is what gets reported. Does nothing while a session is running.
     */
    public void start(SpeechMode mode) {
        synchronized (this) {
            if (listening) {
                Log.d(tag, "already listening");
                return;
            }
            Log.d(tag, "start " + mode);
            this.mode = mode;
            recognizedText = "";
            // A new recognizer is created for each session because stop destroys the previous one.
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizer.startListening(intent);
            listening = true;
        }
    }

    /**
     * A second call only logs, since listening is already false. The recognizer is destroyed
     * before the listeners are told the session has stopped.
     */
    public void stop() {
        synchronized (this) {
            if (listening) {
                Log.d(tag, "stop");
                recognizer.stopListening();

                recognizer.destroy();
                recognizer = null;

                // Lock order here is this monitor, then the listener list; the add and remove
                // methods take only the list lock.
                synchronized (listeners) {
                    for (SpeechRecognitionListener lsn : listeners) {
                        lsn.onStopped();
                    }
                }

                listening = false;
            } else {
                Log.d(tag, "already stopped");
            }
        }
    }

    /**
     * Adding the same listener twice has no effect, and the command-listener overload below works
     * the same way.
     */
    public void addListener(SpeechRecognitionListener lsn) {
        synchronized (listeners) {
            if (listeners.contains(lsn)) {
                return;
            }

            listeners.add(lsn);
        }
    }

    public void addListener(SpeechCommandListener lsn) {
        synchronized (commandListeners) {
            if (commandListeners.contains(lsn)) {
                return;
            }

            commandListeners.add(lsn);
        }
    }

    public void removeListener(SpeechRecognitionListener lsn) {
        synchronized (listeners) {
            listeners.remove(lsn);
        }
    }

    public void removeListener(SpeechCommandListener lsn) {
        synchronized (commandListeners) {
            commandListeners.remove(lsn);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(tag, "onBeginningOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d(tag, "onBufferReceived");
    }

    /**
     * Each command listener gets the last partial text. stop then ends the session and sends
     * onStopped.
     */
    @Override
    public void onEndOfSpeech() {
        Log.d(tag, "onEndOfSpeech");

        synchronized (commandListeners) {
            for (SpeechCommandListener lsn : commandListeners) {
                switch (mode) {
                    case COMMAND:
                        lsn.onCommand(recognizedText);
                        break;

                    case SEARCH:
                        lsn.onSearch(recognizedText);
                        break;
                }
            }
        }

        stop();
    }

    @Override
    public void onError(int error) {
        Log.d(tag, "onError");

        // Each error code is only logged by name; every error, known or not, ends the session the
        // same way, through stop.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                Log.d(tag, "ERROR_AUDIO");
                break;

            case SpeechRecognizer.ERROR_CLIENT:
                Log.d(tag, "ERROR_CLIENT");
                break;

            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                Log.d(tag, "ERROR_INSUFFICIENT_PERMISSIONS");
                break;

            case SpeechRecognizer.ERROR_NETWORK:
                Log.d(tag, "ERROR_NETWORK");
                break;

            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                Log.d(tag, "ERROR_NETWORK_TIMEOUT");
                break;

            case SpeechRecognizer.ERROR_NO_MATCH:
                Log.d(tag, "ERROR_NO_MATCH");
                break;

            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                Log.d(tag, "ERROR_RECOGNIZER_BUSY");
                break;

            case SpeechRecognizer.ERROR_SERVER:
                Log.d(tag, "ERROR_SERVER");
                break;

            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                Log.d(tag, "ERROR_SPEECH_TIMEOUT");
                break;

            default:
                Log.d(tag, "Unknown error code " + error);
                break;
        }

        stop();
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d(tag, "onEvent");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d(tag, "onPartialResults");

        // Every string in the list is joined with single spaces and trimmed, e.g. ["play", "news"]
        // becomes "play news".
        ArrayList<String> partsArr = partialResults.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);

        StringBuilder partRec = new StringBuilder();

        for (String part : partsArr) {
            partRec.append(part).append(" ");
        }

        recognizedText = partRec.toString().trim();
        Log.d(tag, "recognisedText: " + recognizedText);

        synchronized (listeners) {
            for (SpeechRecognitionListener lsn : listeners) {
                lsn.onPartialText(recognizedText);
            }
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(tag, "onReadyForSpeech");

        synchronized (listeners) {
            for (SpeechRecognitionListener lsn : listeners) {
                lsn.onReady();
            }
        }
    }

    /**
     * Final results are only logged; recognizedText keeps the last partial text.
     */
    @Override
    public void onResults(Bundle data) {
        Log.d(tag, "onResults");
    }

    @Override
    public void onRmsChanged(float rms) {
        Log.d(tag, "onRmsChanged");

        synchronized (listeners) {
            for (SpeechRecognitionListener lsn : listeners) {
                lsn.onRms(rms);
            }
        }
    }
}
