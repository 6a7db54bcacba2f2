/*
 * Runs the launched activity through the calls a Unity script makes and prints each result. The
 * pid comes from the system property pid, and the tracked event comes from event and values.
 */
package com.zalvovan.unity;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/** The start: Android launches the app, then this plays the Unity scripts' part (see README). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Echoes Robolectric's captured logcat to the console, so the stub SDK and AppsFlyer lines
        // show as they happen.
        ShadowLog.stream = System.out;
        UnityPlayerNativeActivity app = UnityPlayerNativeActivityTest.app();
        PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // Null when storage permissions were already granted at launch, so nothing is printed.
        if (request != null) {
            System.out.println("permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions));
        }
        String pid = System.getProperty("pid");
        app.RunSecurity(pid);
        System.out.println("GetCertValue(" + pid + ") = " + app.GetCertValue(pid));
        app.DetectAppFalsification();
        app.TrackingEvent(System.getProperty("event"), System.getProperty("values"));
        System.out.println("getLanguageCd() = " + app.getLanguageCd());
        Thread.sleep(2000); // AppsFlyer logs the event's request from its own thread
    }
}
