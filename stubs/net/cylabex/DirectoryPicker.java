/*
 * Working replacement for the folder picker net.cylabex.DirectoryPicker, which no registry serves.
 * Own code written from its caller (SessionSettings): extras startDir, onlyDirs, showHidden in,
 * chosenDir out; it uses net.cylabex.R as the first commit holds it.
 */
package net.cylabex;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryPicker extends ListActivity {

    private File dir;
    private boolean onlyDirs;
    private boolean showHidden;
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_list);
        Bundle extras = getIntent().getExtras();
        dir = new File(extras.getString("startDir", "/"));
        onlyDirs = extras.getBoolean("onlyDirs", true);
        showHidden = extras.getBoolean("showHidden", false);
        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("chosenDir", dir.getPath()));
                finish();
            }
        });
        showDir(dir);
    }

    private void showDir(File folder) {
        dir = folder;
        setTitle(folder.getPath());
        entries.clear();
        List<String> names = new ArrayList<String>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if ((showHidden || !f.isHidden()) && (f.isDirectory() || !onlyDirs)) entries.add(f);
            }
        }
        Collections.sort(entries);
        for (File f : entries) names.add(f.getName());
        setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) showDir(f);
    }

    /** Back goes up one folder until the start folder, then leaves without a choice. */
    @Override
    public void onBackPressed() {
        String start = getIntent().getExtras().getString("startDir", "/");
        if (!dir.getPath().equals(new File(start).getPath()) && dir.getParentFile() != null) {
            showDir(dir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
