/*
 * Launches MainActivity under Robolectric through its full setup and checks that both the app_name
 * string resource and the application label reported by the package manager read "OtaPlugin".
 */
package com.baidu.otaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensWithTheAppLabel() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity);
        assertEquals("OtaPlugin", activity.getString(R.string.app_name));
        assertEquals("OtaPlugin",
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    }
}
