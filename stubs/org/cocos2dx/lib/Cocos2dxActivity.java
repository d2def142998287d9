/*
 * Stand-in for the cocos2d-x engine activity, which is not rebuilt here: at its start it becomes
 * NativeUtility's main activity and sets FileUtility's local path, as the engine does. There is no
 * GL thread, so runOnGLThread runs the task at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtility.setMainActivity(this);
        FileUtility.setLocalPath(this);
    }

    @Override
    protected void onDestroy() {
        if (NativeUtility.getMainActivity() == this) {
            NativeUtility.setMainActivity(null);
        }
        super.onDestroy();
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
