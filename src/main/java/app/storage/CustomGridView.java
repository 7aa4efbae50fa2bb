/*
 * Adds no behaviour to GridView; its three constructors forward to the platform ones, so the class
 * can be inflated from layout XML by name.
 */
package app.storage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of the cloud folder pickers' grid layout (folder_picker_grid). */
public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
