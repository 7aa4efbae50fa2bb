/*
 * Loads the saved date-and-time widget preferences through the parent class, then turns off date
 * and time display so image-folder widgets show neither.
 */
package com.galmelin.fragmentwidget.imagefolder;

public class ProviderFragment extends com.galmelin.fragmentwidget.dateandtime.ProviderFragment {

    /* **********************************************************************************************************************
     *  METHODS
     ************************************************************************************************************************* */

    @Override
    public void getPreferences() {
        // Get the preferences for the current loaded config (previously saved)

        super.getPreferences();
        // These are set after the parent load, so the saved values cannot switch date or time back
        // on.
        mShowDate = false;
        mShowTime = false;;
        return;
    }



}
