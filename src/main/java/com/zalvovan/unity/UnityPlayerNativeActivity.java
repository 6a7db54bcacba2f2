/*
 * Android activity that extends the Unity player activity, wires the NmssSa security SDK and
 * AppsFlyer tracking into its lifecycle, and exposes public methods for script code to call.
 * onCreate initializes NmssSa and starts tracking before the parent's onCreate, then asks for
 * storage permissions. onPause and onResume forward to NmssSa and update the static bon flag. A
 * refused storage request shows a toast and closes the activity about two seconds later from a
 * background thread.
 */
package com.zalvovan.unity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nmss.app.NmssSa;

public class UnityPlayerNativeActivity extends NMGUnityPlayerActivity {
    /**
     * Set true in onCreate and onResume and false in onPause. It is static, so every instance
     * shares one value.
     */
    public static boolean bon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //ZalvovanS SDK 초기화 및 실행
        NmssSa.getInstObj().init(this, null);
        Log.i("UnityPlayerActivity.onCreate", "NmssSa init");

        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        Log.i("UnityPlayerActivity.onCreate", "AppFlyerLib StartTracking!!");

        super.onCreate(savedInstanceState);
        CheckPermissionForStorage();

        bon = true;


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    // 전면 백그라운드 제어 이벤트
    @Override
    protected void onPause() {
        Log.i("UnityPlayerActivity", "onPause()");
        // ZalvovanS SDK 제어
        NmssSa.getInstObj().onPause();
        super.onPause();

        bon = false;
    }

    @Override
    protected void onResume() {
        Log.i("UnityPlayerActivity", "onResume()");
        // ZalvovanS SDK 제어
        NmssSa.getInstObj().onResume();
        super.onResume();

        bon = true;
    }

    /* PERMISSION_REQUEST_CODE */
    private final int MY_PERMISSION_REQUEST_STORAGE = 100;

    /*
     * SDK 버전이 Marshmallow 이후 버전일 경우
     * Storage Permission 필요.
     *
     * */
    private void CheckPermissionForStorage()
    {
        // Before API 23, permissions are granted at install time, so there is nothing to request
        // at runtime.
        if(Build.VERSION.SDK_INT < 23){
            return;
        }
        // Both permissions are requested together when either one is missing. The answer arrives
        // in onRequestPermissionsResult under request code 100.
        if((checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            }
            // The array order is READ then WRITE, so in the callback grantResults[0] is the read
            // result and grantResults[1] the write result.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSION_REQUEST_STORAGE);
        }
    }

    /**
     * 해당 함수에서 Storage에 대한 리턴값(int[])*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE:
                // Both results must be granted. For example, read granted but write denied takes
                // the else branch.
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    //WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE권한을 얻어옴
                } else {

                    Toast.makeText(this, "권한이 부족합니다. 설정창에서 권한을 허용해 주세요.", 2).show();

                    // The sleep runs off the UI thread so the toast can stay visible before
                    // finish() closes the activity.
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    //쓰레드를 실행시키자
                    thread.start();

                }
                break;
            default:
                break;
        }
    }

    /**
     * The pid goes unchanged to the shared NmssSa instance, as it does in GetCertValue.
     */
    public void RunSecurity (String pid) {
        Log.i("UnityPlayerActivity", "RunSecurity()");
        NmssSa.getInstObj().run(pid);
    }

    public String GetCertValue(String pid){
        Log.i("UnityPlayerActivity", "GetCertValue()");
        return NmssSa.getInstObj().getCertValue(pid);
    }

    public void DetectAppFalsification(){
        NmssSa.getInstObj().detectApkIntgError(true, true);
    }

    /**
     * Builds the map by stripping braces and quotes, splitting on commas, then splitting each pair
     * on a colon. For example, {"af_revenue":"1.5","item":"gem"} becomes af_revenue→1.5f as a
     * Float and item→"gem" as a String.
     */
    public void TrackingEvent(String event, String values){

        Log.i("UnityPlayerActivity", "EventTracking");
        Map<String,Object> eventValues;
        try{
            eventValues = new HashMap<>();
            String inputstr = values.replace("{", "");
            inputstr = inputstr.replace("}", "");
            inputstr = inputstr.replace("\"", "");
            String[] keyValuePair = inputstr.split(",");

            for (int i = 0; i < keyValuePair.length; i++) {
                String[] inputs = keyValuePair[i].split(":");
                if(inputs[0].equals("af_revenue")){
                    eventValues.put(inputs[0], Float.parseFloat(inputs[1]));
                }
                else {
                    eventValues.put(inputs[0], inputs[1]);
                }
                Log.i("UnityPlayerActivity", String.format("%s:%s", inputs[0], inputs[1]));
            }

        } catch (Exception e){

            // A pair with no colon or a non-numeric af_revenue throws, which drops every pair
            // already parsed. The event is still sent, but with an empty map.
            eventValues = new HashMap<>();

        }

        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), event, eventValues);
    }

    /**
     * Locale.toString gives language and country joined by an underscore, for example "ko_KR".
     */
    public String getLanguageCd(){
        return Locale.getDefault().toString();
    }
}
