package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the directory chooser library, whose served builds need the pre-AndroidX support
 * library. It lists the folders of the current one ("..", the parent, first); tapping one walks
 * into it and Select answers RESULT_CODE_DIR_SELECTED with the current folder under
 * RESULT_SELECTED_DIR. The "directory_name" extra is accepted and not used.
 */
public class DirectoryChooserActivity extends Activity {

    public static final int RESULT_CODE_DIR_SELECTED = 1;
    public static final String RESULT_SELECTED_DIR = "selected_dir";

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button select = new Button(this);
        select.setText(android.R.string.ok);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, current.getAbsolutePath()));
                finish();
            }
        });
        // Only a path, Select and the folder list: there is no new-folder or cancel button, which
        // the library's chooser has.
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                open("..".equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        layout.addView(pathView);
        layout.addView(select);
        layout.addView(list);
        setContentView(layout);
        // Always opens at external storage and reads no start-folder setting from the intent,
        // unlike the library, which can open at a configured initial directory.
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names);
        if (dir.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
