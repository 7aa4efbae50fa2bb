package com.galmelin.fragmentwidget.imagefolder;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galmelin.fragmentwidget.R;

import java.io.File;

public class ConfigureActivity extends com.galmelin.fragmentwidget.dateandtime.ConfigureActivity {

    /**
     * File joins the child under DEFAULT_WIDGET_FOLDER despite the leading slash, so this ends in
     * ".../image/settings.xml" inside that folder rather than at the filesystem root.
     */
    public static final String      DEFAULT_XML_PATH    = new File(DEFAULT_WIDGET_FOLDER, "/image/settings.xml").getAbsolutePath();
    public static final String      DEFAULT_IMAGES_PATH = new File(DEFAULT_WIDGET_FOLDER, "/image/images").getAbsolutePath();;

    LinearLayout mFontSizeDateLL;               // Layout that holds the DATE bar for size
    LinearLayout mFontSizeTimeLL;               // Layout that holds the TIME bar for size
    LinearLayout mColorTextLL;                  // Layout that holds the TEXTCOLOR bar

    /* Image widgets show no date or time, so switch them off and hide their settings */

    @Override
    public void performExtraViewSetup() {
        super.performExtraViewSetup();
        // Unchecked after the parent setup runs, so these values override whatever that setup left
        // on the switches.
        mBooleanShowDateSH.setChecked(false);
        mBooleanShowTimeSH.setChecked(false);
        mFontSizeDateLL = findViewById(R.id.datefontsizeLL);
        mFontSizeTimeLL = findViewById(R.id.timefontsizeLL);
        mColorTextLL = findViewById(R.id.fontcolorLL);
        // Hidden with GONE rather than INVISIBLE, so the rows take no space in the layout.
        mFontSizeDateLL.setVisibility(View.GONE);
        mFontSizeTimeLL.setVisibility(View.GONE);
        mColorTextLL.setVisibility(View.GONE);
    }

    @Override
    public String getDefaultXMLSettingsPath() {
        // Return the default file name for the XML path.
        return DEFAULT_XML_PATH;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }



}
