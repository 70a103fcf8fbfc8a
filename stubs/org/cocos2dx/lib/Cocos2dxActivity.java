/*
 * Stand-in for the cocos2d-x engine's activity. The real engine loads the game's native library
 * and runs its renderer in the GL view; neither is rebuilt here. This keeps what GameActivity
 * uses: the static context, the frame layout that holds the GL view, and the request-code check.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // The layout is never set as the content view, whereas the real engine's activity shows it
        // with setContentView.
        mFrameLayout.addView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    /** Activity results carry only the lower 16 bits of a permission request code. */
    protected void validateRequestPermissionsRequestCode(int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
    }
}
