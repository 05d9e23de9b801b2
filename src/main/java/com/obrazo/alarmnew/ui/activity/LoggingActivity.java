/*
 * Plain Activity base that writes each lifecycle callback's name to a logger created for the
 * concrete subclass, and adds the request and result codes for onActivityResult. Subclasses
 * inherit the protected logger field and log through it.
 */
package com.obrazo.alarmnew.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.logging.AppLogger;

public class LoggingActivity extends Activity {

    /**
     * Null until onCreate assigns it, so subclasses must call super.onCreate before logging.
     */
    protected AppLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getClass() returns the runtime subclass, so lines are tagged with the concrete activity,
        // not this base.
        logger = AppLogger.getLogger(getClass());
        logger.info("onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.info("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.info("onStop");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        logger.info("onPostResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, requestCode 3 with resultCode -1 logs as
        // onActivityResult,requestCode:3,resultCode:-1.
        logger.info("onActivityResult,requestCode:" + requestCode + ",resultCode:" + resultCode);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.info("onLowMemory");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logger.info("onNewIntent");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.info("onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logger.info("onBackPressed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.info("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy");
    }

}
