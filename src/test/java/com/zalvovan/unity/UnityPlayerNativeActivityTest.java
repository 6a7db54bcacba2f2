/*
 * Launches the app's real launcher activity under Robolectric and checks through logcat and shadow
 * state that start-up initialises the security SDK and AppsFlyer. It also checks that lifecycle
 * calls and the Unity-facing methods reach them, and how storage permissions, locale and the push
 * permission behave. Most checks match exact ShadowLog messages, so they depend on the strings the
 * NmssSa stub and AppsFlyer write. UnityHostExample reuses launch() and app().
 */
package com.zalvovan.unity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.appsflyer.AppsFlyerLib;
import java.util.Locale;
import nmss.app.NmssSa;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
    /** Starts the app as Android does, from its manifest's launcher intent; AppsFlyer logs its requests. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Debug logging makes AppsFlyer write each request's payload as a "data: " line, which
        // sent() parses.
        AppsFlyerLib.getInstance().setDebugLog(true);
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity, because getLaunchIntentForPackage returns
        // null otherwise.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so start-up work and the
        // first onResume have both run when it returns.
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup();
    }

    /**
     * The cast requires the launcher activity to be UnityPlayerNativeActivity or a subclass.
     */
    static UnityPlayerNativeActivity app() throws Exception {
        return (UnityPlayerNativeActivity) launch().get();
    }

    /**
     * Matches the whole message exactly, over every entry ShadowLog holds for the tag since the
     * last reset.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void startInitsSecurityAndTracking() throws Exception {
        app();
        assertTrue(logged("NmssSa", "init " + UnityPlayerNativeActivity.class.getName()));
        // The tag and banner carry AppsFlyer 4.8.13, so changing the library changes these strings
        // and the tag sent() reads.
        assertTrue(logged("AppsFlyer_4.8.13", "Starting AppsFlyer Tracking: (v4.8.13.388)"));
        assertTrue(UnityPlayerNativeActivity.bon);
    }

    @Test
    public void pauseAndResumeReachSecurity() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        // Clears the start-up log so the onResume checked below can only come from resume(), not
        // from setup().
        ShadowLog.reset();
        controller.pause();
        assertTrue(logged("NmssSa", "onPause"));
        // The test expects bon to follow the lifecycle: false after pause, true again after
        // resume.
        assertFalse(UnityPlayerNativeActivity.bon);
        controller.resume();
        assertTrue(logged("NmssSa", "onResume"));
        assertTrue(UnityPlayerNativeActivity.bon);
    }

    @Test
    public void startWithoutStoragePermissionRequestsBoth() throws Exception {
        PermissionsRequest request = shadowOf(app()).getLastRequestedPermission();
        // 100 is the request code the denial test passes back to onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void startWithStoragePermissionRequestsNothing() throws Exception {
        // Granting before launch lets the start-up permission check pass, so no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(app()).getLastRequestedPermission());
    }

    @Test
    public void storageDenialClosesAfterTwoSecondsAndGrantKeepsRunning() throws Exception {
        String[] asked = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        UnityPlayerNativeActivity granted = app();
        granted.onRequestPermissionsResult(100, asked, new int[] {0, 0});
        UnityPlayerNativeActivity denied = app();
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, so a single denial among the two is
        // enough for the toast and the delayed close.
        denied.onRequestPermissionsResult(100, asked, new int[] {0, -1});
        assertEquals("권한이 부족합니다. 설정창에서 권한을 허용해 주세요.", ShadowToast.getTextOfLatestToast());
        // The close is delayed, and the 3000 ms sleep covers the two seconds the test name gives,
        // with margin.
        assertFalse(denied.isFinishing());
        Thread.sleep(3000);
        assertTrue(denied.isFinishing());
        assertFalse(granted.isFinishing());
    }

    @Test
    public void securityCallsReachTheSdk() throws Exception {
        UnityPlayerNativeActivity app = app();
        app.RunSecurity("7");
        assertTrue(logged("NmssSa", "run 7"));
        app.DetectAppFalsification();
        // DetectAppFalsification passes true for both flags.
        assertTrue(logged("NmssSa", "detectApkIntgError true true"));
        // The stub hashes "pid@package", so the same pid gives the same value, and "7" and "8"
        // differ.
        assertEquals(NmssSa.getInstObj().getCertValue("7"), app.GetCertValue("7"));
        assertNotEquals(app.GetCertValue("7"), app.GetCertValue("8"));
    }

    /** The event values in AppsFlyer's request, read from its debug log. */
    private static String sent(String event) throws Exception {
        // Polls up to 100 times, sleeping 100 ms after each pass (about ten seconds in all),
        // because AppsFlyer sends from its own thread.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer_4.8.13")) {
                if (item.msg.startsWith("data: ") && item.msg.contains("\"eventName\":\"" + event + "\"")) {
                    // substring(6) skips "data: "; optString gives an empty string when the
                    // payload has no eventValue.
                    return new JSONObject(item.msg.substring(6)).optString("eventValue");
                }
            }
        }
        throw new AssertionError("no request for " + event);
    }

    @Test
    public void trackingEventHandsValuesToAppsFlyer() throws Exception {
        UnityPlayerNativeActivity app = app();
        app.TrackingEvent("af_purchase", "{\"af_revenue\":\"1.5\",\"item\":\"gem\"}");
        JSONObject values = new JSONObject(sent("af_purchase"));
        // The string "1.5" arrives as the number 1.5, so TrackingEvent turns af_revenue into a
        // double.
        assertEquals(1.5, values.get("af_revenue"));
        assertEquals("gem", values.getString("item"));
        app.TrackingEvent("bad_revenue", "{\"af_revenue\":\"lots\",\"item\":\"gem\"}");
        app.TrackingEvent("no_colon", "{\"item\"}");
        // A revenue that is not a number, or an entry without a colon, empties the whole map, so
        // even item:gem is not sent.
        assertEquals("{}", sent("bad_revenue"));
        assertEquals("{}", sent("no_colon"));
    }

    @Test
    public void languageCodeIsTheDefaultLocale() throws Exception {
        UnityPlayerNativeActivity app = app();
        // Set after launch, which shows getLanguageCd reads the default locale on each call rather
        // than at start-up.
        Locale.setDefault(new Locale("ko", "KR"));
        // Locale.toString joins language and country with an underscore; with no country it gives
        // only the language, as "en" shows.
        assertEquals("ko_KR", app.getLanguageCd());
        Locale.setDefault(new Locale("en"));
        assertEquals("en", app.getLanguageCd());
    }

    @Test
    public void pushPermissionIsTheOneTheManifestDeclares() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String expected = context.getPackageName() + ".permission.C2D_MESSAGE";
        // Both generated Manifest classes must hold the same name, built from the application
        // package.
        assertEquals(expected, com.rentefen.aden.Manifest.permission.C2D_MESSAGE);
        assertEquals(expected, com.zalvovan.sdkforeclipse.Manifest.permission.C2D_MESSAGE);
        // getPermissionInfo throws NameNotFoundException unless the manifest declares this
        // permission.
        assertEquals(expected, context.getPackageManager().getPermissionInfo(expected, 0).name);
    }
}
