/*
 * Follows the app's real start path and prints the result for a person to read. The launcher
 * activity named by the package manager logs in with the credentials of the first active client in
 * the centre's data file. The activity it starts next is then built, and its visible texts are
 * printed. Both activities are loaded by class name from their intents, so the test follows
 * whatever the manifest and the login screen choose. The server is stopped in finally even when a
 * step fails.
 */
package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrazo.alarmnew.core.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import alarmcentre.AlarmCentreServer;
import eu.obrazo.skygdandroid.R;

/**
 * The app's start in its host here (README): Robolectric creates the Application and the launcher activity
 * from the manifest, the local alarm centre runs, the first active client of its data file logs in, and the
 * texts of the main screen are printed. Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.grantAllBut();
        AlarmCentreServer server = TestSupport.startServer();
        try {
            Element client = firstActiveClient(TestSupport.CLIENTS);
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest's launcher entry. asSubclass throws
            // ClassCastException if the named class is not an Activity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity login = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            ((TextView) login.findViewById(R.id.editPhoneNumber)).setText(client.getAttribute("phonenumber"));
            ((TextView) login.findViewById(R.id.editAccessCode)).setText(client.getAttribute("accesscode"));
            login.findViewById(R.id.buttonLogin).performClick();
            // A successful login finishes the screen, and the activity it started next is then the
            // main screen.
            assertTrue(TestSupport.waitFor(login::isFinishing));

            Intent next = shadowOf(login).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The printout waits until the service-mode text view can be found, so the main
            // screen's content is in place first.
            assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.textViewServiceModeText) != null));
            System.out.println("Logged in as " + client.getAttribute("phonenumber") + " at " + server.getUrl()
                    + "; the main screen shows:");
            print(main.findViewById(R.id.content_frame).getRootView());
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the first client element whose active attribute parses as true. A missing attribute
     * reads as an empty string and so as false. With no active client the test stops with
     * IllegalStateException.
     */
    private static Element firstActiveClient(File data) throws Exception {
        NodeList clients = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getElementsByTagName("client");
        for (int i = 0; i < clients.getLength(); i++) {
            Element client = (Element) clients.item(i);
            if (Boolean.parseBoolean(client.getAttribute("active"))) {
                return client;
            }
        }
        throw new IllegalStateException("no active client in " + data);
    }

    /** Prints the text of each shown TextView (buttons included), in layout order. */
    private static void print(View view) {
        // A hidden view hides its whole subtree, so the walk stops there. Empty texts are skipped,
        // and children are visited depth-first in child index order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
