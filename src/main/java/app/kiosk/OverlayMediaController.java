/*
 * A MediaController whose controls appear and disappear only on explicit request. show and hide
 * are overridden to do nothing, so automatic calls are ignored. setControlsVisible reaches the
 * parent versions directly, and a Hide button added beside the controls turns them off.
 */
package app.kiosk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

public class OverlayMediaController extends MediaController {

    public OverlayMediaController(Context context) {
        super(context);
    }

    public void setControlsVisible(Boolean visible) {
        // Calls super directly because this class's own show and hide ignore every call.
        if (visible) super.show(); else super.hide();
    }

    @Override
    public void hide() {
        // Do nothing so it does not auto-hide
    }

    @Override
    public void show() {
        // Do nothing so it does not auto-show
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // Add a button that hides the controls when clicked
        Button button = new Button(view.getContext());
        button.setText("Hide");
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT;
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(false);
            }
        });
        // Added after the parent has set up its controls, so the frame draws it on top, aligned to
        // the right edge.
        addView(button, frameParams);
    }
}
