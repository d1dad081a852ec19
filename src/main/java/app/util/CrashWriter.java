/*
 * Turns a throwable and its cause chain into stack-trace text, stamps it with the current time and
 * appends it to one crash file under the directory given at construction. It returns that file's
 * path when the write succeeds, otherwise null.
 */
package app.util;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// Record crash.
public class CrashWriter {

    private static final String crashFileName = "crash-file.txt";
    /**
     * Once the file's allocated size passes this 1 MiB limit, writeFileIfUnderLimit deletes the
     * file before appending, so the log starts over instead of growing past it.
     */
    private static final int maxLogSize = 1024 * 1024;

    private String dir;

    public CrashWriter(String dir) {
        this.dir = dir;
    }

    public String writeCrashLog(Throwable throwable) {
        String logInfo = null;
        // Gets the stack trace.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        logInfo = writer.toString();
        printWriter.close();

        // Write to file.
        String timestamp = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss").format(new Date());
        String logFile = getLogFile();
        boolean ok = StorageUtils.writeFileIfUnderLimit(timestamp+"\n"+logInfo+"\n\n\n", logFile, true, maxLogSize);
        // OK writing to file, return the file path.
        return ok ? logFile : null;
    }

    private String getLogFile() {
        return TextUtils.isEmpty(dir) ? null : dir + crashFileName;
    }
}
