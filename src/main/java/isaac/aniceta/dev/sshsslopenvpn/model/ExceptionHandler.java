package isaac.aniceta.dev.sshsslopenvpn.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import isaac.aniceta.dev.sshsslopenvpn.ExceptionActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Opens ExceptionActivity with the stack trace of an uncaught exception, then ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(activity, ExceptionActivity.class);
        intent.putExtra("error", trace.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
