package com.galmelin.fragmentwidget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A kiosk widget area as the widget host fills it: a configure screen is started with kWidgetID,
 * kWidgetName and kWidgetPackage; on OK the widget's ProviderFragment (a framework Fragment) is
 * added tagged with its id. A widget from an XML settings list gets its file as kXMLFile.
 */
public class WidgetArea extends Activity {

    private FrameLayout area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        area = new FrameLayout(this);
        area.setId(View.generateViewId());
        setContentView(area);
    }

    public void configure(String type, int id) {
        String fragmentPackage = "com.galmelin.fragmentwidget." + type;
        startActivityForResult(new Intent().setClassName(this, fragmentPackage + ".ConfigureActivity")
                .putExtra("kWidgetID", id).putExtra("kWidgetName", type)
                .putExtra("kWidgetPackage", fragmentPackage), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            show(data.getStringExtra("kWidgetPackage"), data.getIntExtra("kWidgetID", 0), null);
        }
    }

    public void show(String fragmentPackage, int id, String xmlFile) {
        try {
            Fragment widget = (Fragment) Class.forName(fragmentPackage + ".ProviderFragment")
                    .getDeclaredConstructor().newInstance();
            if (xmlFile != null) {
                Bundle arguments = new Bundle();
                arguments.putString("kXMLFile", xmlFile);
                widget.setArguments(arguments);
            }
            getFragmentManager().beginTransaction().replace(area.getId(), widget, String.valueOf(id)).commit();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
