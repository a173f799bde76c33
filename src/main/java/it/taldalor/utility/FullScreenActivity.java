/*
 * Lets subclasses hide the status and navigation bars by calling hide() after they set their
 * content.
 */
package it.taldalor.utility;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the screens that can hide the system bars. Subclasses set their own content
 * view and call hide(); the action bar is left alone.
 */
public class FullScreenActivity extends AppCompatActivity {

    /**
     * Whether the screen wants to run full screen; subclasses set it before super.onCreate.
     */
    protected boolean fullscreen = true;

    /**
     * Hides the status and navigation bars; they come back for a while on a swipe from the edge.
     */
    protected void hide() {
        // The window flag hides the status bar on its own, apart from the decor view flags set
        // next.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION lays the content out as if the bars were gone,
        // so it does not jump when they come back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
