/*
 * Uncaught-exception handler that writes the throwable's full stack trace to standard error, then
 * kills the app's own process so it ends instead of continuing.
 */
package com.elvalio.ipcam;

import java.io.PrintWriter;
import java.io.StringWriter;

// 异常捕获
public class CrashHandler implements Thread.UncaughtExceptionHandler{
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        System.err.println(result);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
