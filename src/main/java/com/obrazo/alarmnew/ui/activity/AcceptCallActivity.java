package com.obrazo.alarmnew.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;

/**
 * Opened by PhoneStateManager when the call it waits for (the alarm centre calling back) rings.
 * It answers the ringing call and closes; the call itself goes on in the phone app.
 */
public class AcceptCallActivity extends LoggingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Answering needs ANSWER_PHONE_CALLS, which exists from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            logger.info("acceptRingingCall");
            telecomManager.acceptRingingCall();
        } else {
            logger.info("cannot answer the call, sdk:" + Build.VERSION.SDK_INT);
        }
        finish();
    }
}
