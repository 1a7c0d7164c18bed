package com.briletia.extension.briletia;

import android.util.Log;

public final class ErrorLogger {

    // Appends the error's message to the given builder and logs the result.
    public static void logError(Throwable theError,
                                StringBuilder messageBuilder,
                                String tag,
                                Throwable e) {
        // Changes the caller's builder; a null message appends "null", and e supplies the logged
        // stack trace.
        Log.e(tag, messageBuilder.append(theError.getMessage()).toString(), e);
    }
}
