/*
 * Sends System.out, System.err and uncaught exceptions to an append-mode log file named after the
 * calling program. initialize must run first: it creates the shared instance, installs it as the
 * default uncaught-exception handler, and registers it as a shutdown hook whose run flushes and
 * closes the log. moveOutputTo copies the log into another directory, deletes the original,
 * reopens the stream on the copy, and points System.out and System.err at it.
 */
package dms.utility.installer;

import dms.shared.tools.file.FileCopier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class IOHandler extends Thread implements Thread.UncaughtExceptionHandler {
    /**
     * Set only by initialize. moveOutputTo dereferences it, so initialize must have been called
     * first.
     */
    private static IOHandler instance;
    private PrintStream printStream;
    /**
     * The relative file name in the constructor places the log in the working directory, which
     * matches this ".".
     */
    private String logFilePath = ".";
    private String logFileName;

    public IOHandler(String callerProgram) throws FileNotFoundException {
        logFileName = callerProgram + ".log";
        // Appending keeps the logs of earlier runs, and the dashed line marks where each new run
        // starts.
        FileOutputStream fileStream = new FileOutputStream(logFileName, true);
        printStream = new PrintStream(fileStream, true); // auto flush;
        printStream.println("--------------------------------------------------");
        printStream.println(callerProgram + " started on " + new Date());
        printStream.flush();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace(printStream);
        printStream.flush();
    }

    /**
     * The thread is never started directly. It runs only as the shutdown hook registered in
     * initialize.
     */
    @Override
    public void run() {
        printStream.flush();
        printStream.close();
    }

    public PrintStream getPrintStream() {
        return printStream;
    }

    public static void moveOutputTo(String newPath) throws Exception {
        instance.internalMoveOutputTo(newPath);
        // The streams are set again because the old PrintStream was closed and replaced inside
        // internalMoveOutputTo.
        System.setErr(instance.getPrintStream());
        System.setOut(instance.getPrintStream());
    }

    private void internalMoveOutputTo(String newPath) throws Exception {
        File source = new File(logFilePath + "/" + logFileName);
        File destination = new File(newPath + "/" + logFileName);

        FileCopier copier = new FileCopier();
        copier.copy(source, destination);

        // The stream is closed before the original file is deleted, so the file is no longer held
        // open when it is removed.
        printStream.close();

        //clean up the file in the original location
        source.delete();
        logFilePath = newPath;

        // reestablish the print stream
        FileOutputStream fileStream = new FileOutputStream(destination, true);
        printStream = new PrintStream(fileStream, true); // auto flush
    }

    public static void initialize(String callerProgram) throws FileNotFoundException {
        instance = new IOHandler(callerProgram);

        // Registered as the default handler, it logs stack traces for any thread that has no
        // handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(instance);
        System.setErr(instance.getPrintStream());
        System.setOut(instance.getPrintStream());
        Runtime.getRuntime().addShutdownHook(instance);
    }
}
