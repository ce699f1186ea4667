package com.zenlarix.android.tv.cview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Carries a JavaScript stack trace as Java stack elements so it can be logged like a native
 * exception.
 */
public class JsStackTraceException extends Throwable {

    protected final Pattern functionPattern = Pattern.compile("(at .*)(?: \\()");
    protected final Pattern filePattern = Pattern.compile("(?:\\()(.*?)(?:(?::)(?:\\d*)(?:[):]))");
    protected final Pattern linePattern = Pattern.compile("(?::)(\\d*)(?:[):])");

    public JsStackTraceException(String message, String jsStackTrace) {
        super(message);
        // The first line is treated as the message header and skipped; every later line becomes a
        // frame.
        String[] lines = jsStackTrace.split("\n");
        StackTraceElement[] elements = new StackTraceElement[lines.length-1];
        // An empty trace still yields one line, giving an empty element array.
        for (int i = 0; i<lines.length-1; i++) {
            elements[i] = parseStackLine(lines[i+1]);
        }

        setStackTrace(elements);
    }

    protected StackTraceElement parseStackLine(String line) {
        Matcher functionMatcher = functionPattern.matcher(line);
        Matcher fileMatcher = filePattern.matcher(line);
        Matcher lineMatcher = linePattern.matcher(line);

        // A line missing a function, file or line number, as an anonymous function's frame is,
        // gets an empty function, no file or line -1 for it.
        boolean hasFunction = functionMatcher.find();
        boolean hasFile = fileMatcher.find();
        boolean hasLine = lineMatcher.find();

        String function = hasFunction ? functionMatcher.group(1) : "";
        String file = hasFile ? fileMatcher.group(1) : null;
        // Throws NumberFormatException if the digits after the colon are empty.
        int lineNumber = hasLine ? Integer.parseInt(lineMatcher.group(1)) : -1;

        return new StackTraceElement(function, "", file, lineNumber);
    }
}
