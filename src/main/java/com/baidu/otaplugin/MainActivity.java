/*
 * An activity that only performs the default creation and sets no content view.
 */
package com.baidu.otaplugin;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
