package com.obrazo.alarmnew.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ui.DeveloperFragment;

import eu.obrazo.skygdandroid.R;

/**
 * Developer settings reached from the login screen. Nobody is logged in there, so a server change
 * needs no logout.
 */
public class DeveloperActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DeveloperActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login layout also holds just a toolbar and a fragment container; DeveloperFragment
        // sets its title on the toolbar.
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportFragmentManager().findFragmentByTag("DEVELOPER_FRAGMENT_TAG") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, DeveloperFragment.newInstance(false), "DEVELOPER_FRAGMENT_TAG")
                    .commit();
        }
    }
}
