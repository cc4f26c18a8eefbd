/*
 * Sends each message to logcat and, once the matching static logger is set, to a logback file as
 * well. createLogger builds a self-contained rolling file logger (encoder, fixed-window rolling
 * policy, size trigger, appender) in the shared logback context. App assigns the results to the
 * static fields; until then debug, info and log write to logcat only.
 */
package com.quadera.android.util;

import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.quadera.android.App;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logcat logging plus logback file loggers with rolling zip archives in the private "logs"
 * directory. The file loggers stay null until App creates them.
 */
public final class AppLogger {

    public static Logger xmppLogger;
    public static Logger consoleLogger;
    public static Logger exceptionsLogger;
    public static Logger contactsLogger;
    public static Logger connectivityLogger;

    private AppLogger() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into "null", since logcat rejects a null message;
        // the file line then reads "tag: null".
        Log.d(tag, String.valueOf(msg));
        if (consoleLogger != null)
            consoleLogger.debug(tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        if (consoleLogger != null)
            consoleLogger.info(tag + ": " + msg);
    }

    /** Connectivity log: logcat and the always-present connectivity file. */
    public static void log(String msg) {
        Log.i("Connectivity", String.valueOf(msg));
        if (connectivityLogger != null)
            connectivityLogger.info(msg);
    }

    /**
     * A logger writing to fileName in the logs directory, rolled at 1 MB into
     * rollingFilePattern ("%i" the index, ".zip" compresses), each line tagged with prefix.
     */
    public static Logger createLogger(String fileName, String rollingFilePattern, String prefix) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        File dir = new File(App.getInstance().getFilesDir(), "logs");
        // mkdirs does nothing when the directory already exists; the appender opens its file
        // inside it.
        dir.mkdirs();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} " + prefix + " %msg%n%ex");
        encoder.start();

        RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setFile(new File(dir, fileName).getAbsolutePath());

        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setContext(context);
        // The policy needs its parent appender to know which active file to rename when rolling.
        rolling.setParent(appender);
        rolling.setFileNamePattern(new File(dir, rollingFilePattern).getAbsolutePath());
        rolling.setMinIndex(1);
        // Window of 1 to 3: at most three archives sit beside the active file, and at the next
        // roll the oldest (index 3) is dropped.
        rolling.setMaxIndex(3);
        rolling.start();

        SizeBasedTriggeringPolicy<ch.qos.logback.classic.spi.ILoggingEvent> trigger = new SizeBasedTriggeringPolicy<>();
        trigger.setContext(context);
        trigger.setMaxFileSize(FileSize.valueOf("1MB"));
        trigger.start();

        appender.setEncoder(encoder);
        appender.setRollingPolicy(rolling);
        appender.setTriggeringPolicy(trigger);
        // The encoder and both policies are started before the appender, which needs them running
        // when it starts.
        appender.start();

        ch.qos.logback.classic.Logger logger = context.getLogger(fileName);
        // Non-additive, so these lines go only to this file and not also to the appenders of the
        // root logger.
        logger.setAdditive(false);
        logger.setLevel(ch.qos.logback.classic.Level.DEBUG);
        logger.addAppender(appender);
        return logger;
    }
}
