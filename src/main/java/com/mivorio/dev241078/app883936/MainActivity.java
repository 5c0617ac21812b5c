/*
 * Lists the activities that the app's package declares, except this one, under their labels, and
 * opens the tapped one by class name; class names and titles are added in the same order, so a
 * list position indexes both.
 */
package com.mivorio.dev241078.app883936;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/** The home screen: lists every station screen of the app and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    final List<String> classNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips this screen so that home does not list itself.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown unchecked, so a failed lookup ends onCreate.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into classNames, because each title was added beside its
        // class name.
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
