/*
 * Lets the user browse external storage and pick one file. showDir fills the list from a folder,
 * and the click listener either descends into a folder or returns the chosen path and finishes.
 * onBackPressed climbs toward the storage root before leaving. mDir tracks the folder shown, and
 * mFiles stays index-aligned with the adapter rows so a click position finds its File.
 */
package com.android.rcc.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.realsil.android.keepband.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of external storage. Tapping a folder opens it, Back goes up a folder, and
 * tapping a file returns RESULT_OK with its absolute path in the "path" extra.
 */
public class FileSelectActivity extends LifeCyclePrintActivity {

    private File mRoot;
    private File mDir;
    private final List<File> mFiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        mPathView = (TextView) findViewById(R.id.file_path);
        ListView listView = (ListView) findViewById(R.id.file_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        // mRoot is set before the first showDir, so mDir is never null once onCreate returns and
        // onBackPressed can compare it.
        mRoot = Environment.getExternalStorageDirectory();
        showDir(mRoot);
    }

    @Override
    public void onBackPressed() {
        // At the root, Back takes the default path and finishes without setting a result, so the
        // caller sees RESULT_CANCELED.
        if (mDir.equals(mRoot)) {
            super.onBackPressed();
        } else {
            showDir(mDir.getParentFile());
        }
    }

    private void showDir(File dir) {
        mDir = dir;
        mPathView.setText(dir.getAbsolutePath());
        // listFiles() is null when the folder can't be read: it then shows empty
        File[] files = dir.listFiles();
        mFiles.clear();
        mAdapter.clear();
        if (files != null) {
            // Files are ordered by abstract path name, so folders and files mix alphabetically;
            // folders are told apart only by the trailing slash added below.
            Arrays.sort(files);
            for (File file : files) {
                mFiles.add(file);
                mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }
}
