/*
 * Provides console logging helpers and a size-capped log file named HiBurn.log in the Eclipse
 * install location.
 */
package com.selnelor.fastboot.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class Log {

    /**
     * 128 MiB, that is 134,217,728 bytes; getLog truncates the file once it grows past this size.
     */
    static long max_size = 128 * 1024 * 1024;

    private static IPath getCachePath() {
        Location l = Platform.getInstallLocation();
        String file = l.getURL().getFile();
        IPath p = new Path(file);
        return p;
    }

    public static IPath getLogFile() {
        IPath path = getCachePath().append("HiBurn").addFileExtension("log");
        return path;
    }

    /**
     * Returns a stream the caller must close. A file over max_size is opened with append false and
     * so restarts empty; otherwise new output is appended.
     */
    public static FileOutputStream getLog() throws FileNotFoundException {
        File f = getLogFile().toFile();
        if (f.length() > max_size)
            return new FileOutputStream(f, false);
        else
            return new FileOutputStream(f, true);
    }

    public final static String NEW_LINE = "\n";

    /**
     * Every print helper writes to System.out, errors included; only errorln adds the "Error: "
     * prefix.
     */
    public static void print(String log) {
        System.out.print(log);
    }

    public static void println(String log) {
        print(log + NEW_LINE);
    }


    public static void info(String string) {
        print(string);
    }

    public static void infoln(String string) {
        print(string + NEW_LINE);
    }


    public static void error(String string) {
        System.out.print(string);
    }

    public static void errorln(String string) {
        System.out.println("Error: " + string);
    }


    public static void received(String received) {
        System.out.print(received);
    }

    public static void receivedln(String received) {
        System.out.println(received);
    }

    public static void warn(String string) {
        print(string);
    }

    public static void warningln(String string) {
        print(string + NEW_LINE);
    }


    /**
     * Behaves exactly like errorln.
     */
    public static void returnError(String error) {
        Log.errorln(error);
    }
}
