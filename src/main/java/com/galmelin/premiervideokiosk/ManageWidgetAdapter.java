/*
 * Builds the editable rows of a widget management list, one per widget config, and writes each
 * edit straight into the default shared preferences under keys made of a FragmentWidgetConfig
 * prefix plus the widget id. getView decides how the name field behaves from the widget type and
 * from whether Android still knows the hosted widget. It then either shows read-only values for
 * type 3 or binds the timeout, sort order, overlay and interaction fields through the bind
 * methods. Each bound field saves on focus loss and on the keyboard Done action; the Done handlers
 * also hide the keyboard and consume the event. The checkbox updates the widget object rather than
 * preferences.
 */
package com.galmelin.premiervideokiosk;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class ManageWidgetAdapter extends ArrayAdapter<FragmentWidgetConfig> {
    /**
     * Used by the Done handlers to reach the input method service and hide the keyboard.
     */
    private final Context context;
    /**
     * The same list handed to the ArrayAdapter; getView reads each row's config from it by
     * position.
     */
    private final List<FragmentWidgetConfig> widgets;
    private final SharedPreferences prefs;

    ManageWidgetAdapter(Context context, List<FragmentWidgetConfig> widgets) {
        super(context, R.layout.manage_widget_item, widgets);
        this.context = context;
        this.widgets = widgets;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Shows the widget's sort order. If no value is stored yet, it seeds position * 10 and commits
     * it at once, so the row at position 3 gets 30 on first display.
     */
    @SuppressLint("ApplySharedPref")
    private void bindIntField(final EditText field, final String id, int position) {
        int value;

        // This single editor is captured by both listeners of the field, so every later save
        // reuses it and commits it.
        final SharedPreferences.Editor editor = prefs.edit();
        String itemKey = FragmentWidgetConfig.sortOrderKey + id;

        if (prefs.contains(itemKey)) {
            value = prefs.getInt(FragmentWidgetConfig.sortOrderKey + id, position * 10);
        } else {
            value = position * 10;
            editor.putInt(itemKey, value);
            editor.commit();
        }

        field.setText(String.valueOf(value));
        field.setFocusable(true);
        field.setEnabled(true);

        field.setOnFocusChangeListener((v, hasFocus) -> saveIntOnFocusLost(field, editor, id, v, hasFocus));

        field.setOnEditorActionListener((v, actionId, event) ->
                saveIntOnDone(field, editor, id, v, actionId, event));
    }

    @SuppressLint("ApplySharedPref")
    private void bindStringField(final String key, final EditText field) {
        final SharedPreferences.Editor editor = prefs.edit();

        // When the key is absent the field keeps the text and state from the layout, yet its
        // listeners are still attached, so the first edit creates the key.
        if (prefs.contains(key)) {
            field.setText(prefs.getString(key, ""));
            field.setFocusable(true);
            field.setEnabled(true);
        }

        field.setOnFocusChangeListener((v, hasFocus) -> saveStringOnFocusLost(field, editor, key, v, hasFocus));

        field.setOnEditorActionListener((v, actionId, event) ->
                saveStringOnDone(field, editor, key, v, actionId, event));
    }

    @SuppressLint("ApplySharedPref")
    private void bindFloatField(final EditText field, final String id) {
        float value = -1.0f;
        final SharedPreferences.Editor editor = prefs.edit();
        String timeout = "";

        // A stored negative value means no timeout and shows as an empty field; otherwise the
        // float prints in Java form, so a stored 15 appears as 15.0.
        if (prefs.contains(FragmentWidgetConfig.timeoutFloatKey + id)) {
            value = prefs.getFloat(FragmentWidgetConfig.timeoutFloatKey + id, -1.0f);

            if (value < 0.0f) {
                timeout = "";
            } else {
                timeout = "" + prefs.getFloat(FragmentWidgetConfig.timeoutFloatKey + id, -1.0f);
            }

        } else {
            // Without the float key the string timeout is shown as is; the first save then writes
            // the float key, which takes over on later displays.
            timeout = prefs.getString(FragmentWidgetConfig.timeoutKey + id, "");
        }

        field.setText(timeout);
        field.setFocusable(true);
        field.setEnabled(true);

        field.setOnFocusChangeListener((v, hasFocus) -> saveFloatOnFocusLost(field, editor, id, v, hasFocus));

        field.setOnEditorActionListener((v, actionId, event) ->
                saveFloatOnDone(field, editor, id, v, actionId, event));
    }

    /**
     * Writes the name field to the URL key, so for type 1 widgets the name column edits the stored
     * URL.
     */
    private static void saveNameOnFocusLost(SharedPreferences.Editor editor, int id, EditText uiField, View v, boolean hasFocus) {
        if (!hasFocus) {
            editor.putString(FragmentWidgetConfig.urlKey + id, uiField.getText().toString());
            editor.commit();
        }
    }

    private boolean saveNameOnDone(EditText uiField, SharedPreferences.Editor editor, int id, TextView v, int actionId, KeyEvent event) {
        // Only Done is handled; returning false for any other action leaves it to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(uiField.getWindowToken(), 0);
            }
            editor.putString(FragmentWidgetConfig.urlKey + id, uiField.getText().toString());
            editor.commit();

            return true;
        }
        return false;
    }

    /**
     * Passes the button's current checked state to the widget; nothing is written to preferences
     * here.
     */
    private static void toggleWidget(FragmentWidgetConfig widget, CompoundButton btnView, boolean isChecked) {
        if (btnView.isChecked()) {
             widget.setEnabled(true);
        } else {
            widget.setEnabled(false);
        }
    }

    private static void saveIntOnFocusLost(EditText uiField, SharedPreferences.Editor editor, String id,  View v, boolean hasFocus) {
        if (!hasFocus) {
            String value = uiField.getText().toString();
            // Text that does not parse, including an empty field, is stored as 0; for example "1x"
            // becomes sort order 0.
            int intvalue = 0;
            try {
                intvalue = Integer.parseInt(value);
            } catch (Exception e) {
                // Ignore ...
            }
            editor.putInt(FragmentWidgetConfig.sortOrderKey + id, intvalue);
            editor.commit();
        }
    }

    /**
     * Parses like the focus-lost path, so blank or invalid text also saves 0; in addition it hides
     * the keyboard and consumes Done.
     */
    private boolean saveIntOnDone(EditText uiField, SharedPreferences.Editor editor, String id, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(uiField.getWindowToken(), 0);
            }
            String value = uiField.getText().toString();
            int intvalue = 0;
            try {
                intvalue = Integer.parseInt(value);
            } catch (Exception e) {
                // Ignore ...
            }
            editor.putInt(FragmentWidgetConfig.sortOrderKey + id, intvalue);
            editor.commit();

            return true;
        }
        return false;
    }

    private static void saveStringOnFocusLost(EditText uiField, SharedPreferences.Editor editor, String key,  View v, boolean hasFocus) {
        if (!hasFocus) {
            editor.putString(key, uiField.getText().toString());
            editor.commit();
        }
    }

    private boolean saveStringOnDone(EditText uiField, SharedPreferences.Editor editor, String key, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(uiField.getWindowToken(), 0);
            }
            editor.putString(key, uiField.getText().toString());
            editor.commit();

            return true;
        }
        return false;
    }

    private static void saveFloatOnFocusLost(EditText uiField, SharedPreferences.Editor editor, String id,  View v, boolean hasFocus) {
        if (!hasFocus) {
            String value = uiField.getText().toString();
            // Invalid or empty text saves -1.0, which bindFloatField later shows as an empty
            // field; typing "abc" therefore clears the timeout.
            float floatValue = -1.0f;

            try {
                floatValue = Float.parseFloat(value);
            } catch (Exception e) {
                // Ignore ...
            }

            editor.putFloat(FragmentWidgetConfig.timeoutFloatKey + id, floatValue);
            editor.commit();
        }
    }

    /**
     * Same -1.0 fallback as the focus-lost path, plus hiding the keyboard and consuming Done.
     */
    private boolean saveFloatOnDone(EditText uiField, SharedPreferences.Editor editor, String id, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(uiField.getWindowToken(), 0);
            }

            String value = uiField.getText().toString();
            float floatValue = -1.0f;

            try {
                floatValue = Float.parseFloat(value);
            } catch (Exception e) {
                // Ignore ...
            }

            editor.putFloat(FragmentWidgetConfig.timeoutFloatKey + id, floatValue);
            editor.commit();

            return true;
        }
        return false;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no listeners from
        // an earlier row carry over.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;

        row = inflater.inflate(R.layout.manage_widget_item, parent, false);

        TextView id =  row.findViewById(R.id.vkwid);
        TextView instanceId =  row.findViewById(R.id.widgetinstanceid);
        final EditText name = row.findViewById(R.id.widgetinstancename);
        final EditText timeout = row.findViewById(R.id.widgetinstancetimeout);
        final EditText sortorder = row.findViewById(R.id.widgetinstancesortorder);
        final EditText overlayurlapp = row.findViewById(R.id.widgetinstanceoverlayurlapp);
        final EditText interactionkey = row.findViewById(R.id.widgetinstanceinteractionkey);
        CheckBox checkbox = row.findViewById(R.id.widgetinstancecheckbox);

        FragmentWidgetConfig widget = widgets.get(position);
        int widgetId = widget.getWidgetId();
        int androidWidgetId = widget.getAndroidWidgetId();
        AppWidgetProviderInfo appWidgetInfo = null;
        String idText = "" + widgetId;

        // Shared by both name listeners of a type 1 row.
        SharedPreferences.Editor editor = prefs.edit();

        // The static manager may be unset; appWidgetInfo then stays null and an untyped row falls
        // to the stored-name branch.
        if (VideoKioskActivity.appWidgetManager != null) {
            appWidgetInfo = VideoKioskActivity.appWidgetManager.getAppWidgetInfo(androidWidgetId);
        }

        id.setText("" + widgetId);
        instanceId.setText("" + androidWidgetId);

        // Negative ids mark XML-defined widgets and are shown with an X prefix, so -4 displays as
        // X4.
        if (widgetId < 0) {
            idText = "X" + (-widgetId);
            id.setText(idText);
        }

        // Set before bindCheckBox attaches its listener, so filling the row does not call
        // setEnabled on the widget.
        checkbox.setChecked(widget.isEnabled());

        // Type 1: the name column is an editable URL, read from the URL key of this widget id.
        if (1 == widget.getType()) {
            name.setText(prefs.getString(FragmentWidgetConfig.urlKey + widgetId, ""));
            name.setFocusable(true);
            name.setEnabled(true);
            name.setOnFocusChangeListener((v, hasFocus) -> saveNameOnFocusLost(editor, widgetId, name, v, hasFocus));

            name.setOnEditorActionListener((v, actionId, event) ->
                    saveNameOnDone(name, editor, widgetId, v, actionId, event));

        } else if (2 == widget.getType() ||
                   3 == widget.getType())
        {
            String widgetName = widget.getName();

            if (widgetName == null) widgetName = "Missing Name";

            name.setText(widgetName);
            name.setFocusable(false);
            name.setEnabled(false);
        } else if (appWidgetInfo != null) {
            name.setText(appWidgetInfo.label);
            name.setTextColor(getContext().getResources().getColor(R.color.darkgreen));

            name.setFocusable(false);
            name.setEnabled(false);
        } else {
            String widgetName = widget.getName();

            if (widgetName == null) widgetName = "Missing Name";

            name.setText(widgetName);
            name.setTextColor(getContext().getResources().getColor(R.color.darkred));
            name.setFocusable(false);
            name.setEnabled(false);
        }

        // Type 3 rows are read-only and show the config object's own values; no listeners are
        // bound, so nothing in this row is saved.
        if (3 == widget.getType()) {
            row.setEnabled(false);
            row.setClickable(false);

            checkbox.setEnabled(false);
            checkbox.setClickable(false);

            timeout.setEnabled(false);
            timeout.setClickable(false);

            sortorder.setEnabled(false);
            sortorder.setClickable(false);

            overlayurlapp.setEnabled(false);
            overlayurlapp.setClickable(false);

            interactionkey.setEnabled(false);
            interactionkey.setClickable(false);

            timeout.setText(widget.getTimeout() + "");
            sortorder.setText(widget.getSortOrder() + "");
            overlayurlapp.setText(widget.getOverlayUrlApp());
            interactionkey.setText(widget.getInteractionKey());
        } else {
            row.setEnabled(true);
            row.setClickable(true);

            checkbox.setEnabled(true);
            checkbox.setClickable(true);

            timeout.setEnabled(true);
            timeout.setClickable(true);

            sortorder.setEnabled(true);
            sortorder.setClickable(true);

            overlayurlapp.setEnabled(true);
            overlayurlapp.setClickable(true);

            interactionkey.setEnabled(true);
            interactionkey.setClickable(true);

            // Every other type, 1 and 2 included, gets its timeout, sort order, overlay and
            // interaction fields bound to preferences, with the sort order seeded from the
            // position when missing.
            bindFloatField(timeout, "" + widgetId);
            bindIntField(sortorder, "" + widgetId, position);
            bindStringField(FragmentWidgetConfig.overlayUrlAppKey + widgetId, overlayurlapp);
            bindStringField(FragmentWidgetConfig.interactionKeyName + widgetId, interactionkey);
            bindCheckBox(checkbox, widget);
        }
        return row;
    }

    private void bindCheckBox(CheckBox checkbox, FragmentWidgetConfig widget) {
        checkbox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                toggleWidget(widget, compoundButton, isChecked));
    }
}
