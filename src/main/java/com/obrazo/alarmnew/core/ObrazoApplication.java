/*
 * Sets up the process-wide Android application. On creation it replaces the logback configuration
 * with a daily rolling file log under the app's files directory, enables Crashlytics, initialises
 * the shared AppContext singleton, may start the foreground service, and tags crash reports with a
 * value derived from the stored phone number. The memory and configuration callbacks only call the
 * base class and log. They use the logger that onCreate assigns, so they depend on onCreate having
 * run first.
 */
package com.obrazo.alarmnew.core;

import android.content.res.Configuration;

import androidx.core.os.BuildCompat;

import app.device.DeviceIdUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import app.core.AppContext;

import java.io.File;

import app.BaseApplication;

import app.logging.AppLogger;

import org.slf4j.LoggerFactory;

public class ObrazoApplication extends BaseApplication {
    /**
     * Written at the end of the AppContext setup in onCreate. It is volatile so another thread
     * that reads it sees true once that setup has finished.
     */
    public volatile boolean initialized = false;

    private AppLogger log;

    private void configureLogging() {
        // reset drops whatever configuration logback loaded at startup, so after this method the
        // root logger writes only to the file appender added below.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();

        String logsFolderPath = new File(getFilesDir(), "logs").getAbsolutePath();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(loggerContext);

        // No file name is set on the appender, so the policy's pattern also names the active file.
        // %d with no format rolls once per day, and maxHistory 7 keeps seven days of archives and
        // deletes older ones.
        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
        policy.setFileNamePattern(logsFolderPath + "/application-log.%d.log");
        policy.setMaxHistory(7);
        policy.setParent(rollingFileAppender);
        policy.setContext(loggerContext);
        policy.start();

        rollingFileAppender.setRollingPolicy(policy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();

        rollingFileAppender.setEncoder(encoder);
        // Started last because the appender needs its rolling policy and encoder already set and
        // started. That is why the policy and the encoder start before this call.
        rollingFileAppender.start();

        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE lets every level through to the file.
        rootLogger.setLevel(Level.TRACE);
        rootLogger.addAppender(rollingFileAppender);

        // Prints logback's own status messages, such as errors raised by the setup above, to
        // standard output.
        StatusPrinter.print(loggerContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        log.info("ObrazoAlarmApplication onConfigurationChanged:" + this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any log call in this method.
        configureLogging();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        log = AppLogger.forClass(getClass());
        log.info("ObrazoAlarmApplication onCreate:" + this);

        AppContext.getInstance().init(ObrazoApplication.this);
        AppContext.getInstance().startLogcat();

        // Set only after AppContext.init and startLogcat have returned, so anything that checks
        // this flag can assume both have happened.
        initialized = true;

        // Where the platform check holds, the service is only started while an activity is visible
        if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible()) || !BuildCompat.isAtLeastS()) {
            // The condition reduces to this: below Android 12 the service always starts, and from
            // 12 on it starts only when isActivityVisible is true. For example, on 12 with no
            // visible activity the service is not started here.
            ObrazoForegroundService.startSelf(this);
        }

        String phonenumber = AppContext.getInstance().getPreferenceStore().getString("phonenumber");

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // The Crashlytics user id is the stored "phonenumber" preference passed through
        // DeviceIdUtils.encodeBase64Reversed, not the raw value.
        firebaseCrashlytics.setUserId(DeviceIdUtils.encodeBase64Reversed(phonenumber));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        log.info("ObrazoAlarmApplication onLowMemory:" + this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        log.info("ObrazoAlarmApplication onTrimMemory:" + this + ",level:" + level);
    }
}
