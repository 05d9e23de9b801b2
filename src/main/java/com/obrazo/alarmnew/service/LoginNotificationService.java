/*
 * Keeps a started service alive until the login controller reports a finished login attempt.
 * onCreate takes the controller from AppContext, each start command registers the listener, and
 * onDestroy removes it so the controller stops referring to the finished service.
 */
package com.obrazo.alarmnew.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import alarm.controller.LoginController;
import alarm.controller.TaskListenerAdapter;

import app.core.AppContext;

public class LoginNotificationService extends Service {
    private LoginController loginClient;

    /**
     * Both callbacks run the adapter's default handling first and then call stopSelf, which ends
     * the service and leads to onDestroy.
     */
    private TaskListenerAdapter<LoginController, Object> loginListener = new TaskListenerAdapter<LoginController, Object>() {
        @Override
        public void onFailure(LoginController loginTask, String errorMessage, boolean cancelled) {
            super.onFailure(loginTask, errorMessage, cancelled);
            stopSelf();
        }

        @Override
        public void onSuccess(LoginController loginTask) {
            super.onSuccess(loginTask);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loginClient = AppContext.getInstance().getLoginController();
    }

    @Override
    public void onDestroy() {
        loginClient.removeListener(loginListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent may be null if the service is being restarted after its process has gone away (START_STICKY)
        loginClient.addListener(loginListener);
        // START_STICKY has the system recreate the service after its process is killed, running
        // onStartCommand again.
        return START_STICKY;
    }

    public static void startSelf(Context context) {
        Intent intent = new Intent(context, LoginNotificationService.class);
        context.startService(intent);
    }
}
