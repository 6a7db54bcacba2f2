// Stand-in for the security SDK (not served by any registry): it logs each call and derives the
// certificate value from the pid and the package of the activity that init gave it.
package nmss.app;

import android.app.Activity;
import android.util.Log;

public class NmssSa {
    private static final NmssSa INSTANCE = new NmssSa();
    private Activity activity;

    public static NmssSa getInstObj() {
        return INSTANCE;
    }

    public void init(Activity activity, Object callback) {
        this.activity = activity;
        Log.i("NmssSa", "init " + activity.getClass().getName());
    }

    public void onPause() {
        Log.i("NmssSa", "onPause");
    }

    public void onResume() {
        Log.i("NmssSa", "onResume");
    }

    public void run(String pid) {
        Log.i("NmssSa", "run " + pid);
    }

    public String getCertValue(String pid) {
        Log.i("NmssSa", "getCertValue " + pid);
        return Integer.toHexString((pid + "@" + activity.getPackageName()).hashCode());
    }

    public void detectApkIntgError(boolean a, boolean b) {
        Log.i("NmssSa", "detectApkIntgError " + a + " " + b);
    }
}
