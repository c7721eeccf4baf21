/*
 * Logs a throwable's class name and message, then one error line per stack frame, keeping only
 * frames whose class name starts with com.renvidor.navonline.
 */
package com.renvidor.navonline;

import org.slf4j.Logger;

public class ExceptionLogger {

    private ExceptionLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(Logger logger, Throwable e)
    { 
        StackTraceElement [] stackTrace = e.getStackTrace();
        logger.error("EXCEPTION: {}: {}",e.getClass().getName(),e.getMessage());
        for (int i = 0; i < stackTrace.length; i++)
        {
            final StackTraceElement element = stackTrace[i];
            // The prefix filter drops library and JDK frames, so only this package's own call path
            // is logged.
            if (element.getClassName().startsWith("com.renvidor.navonline")) {
                logger.error("EXCEPTIONSTACK: {}:{} {}@{} ",element.getFileName(),element.getLineNumber(),element.getClassName(),element.getMethodName());
            }
        }
    }
}
