/*
 * Lets the user walk the external storage tree and pick a file. show() lists one directory with a
 * ".." row on top. onListItemClick then descends into a directory, climbs to the parent, or
 * returns the chosen file's absolute path. mDir and mFiles hold the directory on screen, and list
 * row n maps to mFiles[n - 1].
 */
package com.hf.a11.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Chooses the command file for ATCommandActivity: directories open, a tapped file is returned
 * with resultCode 1 and its path in "FilePath".
 */
public class FileListActivity extends ListActivity {
    private File mDir;
    private File[] mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        mDir = dir;
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable directory, which then shows only the ".." row.
        mFiles = files == null ? new File[0] : files;
        // Files and directories are sorted together by path name.
        Arrays.sort(mFiles);
        String[] names = new String[mFiles.length + 1];
        names[0] = "..";
        for (int i = 0; i < mFiles.length; i++) {
            names[i + 1] = mFiles[i].isDirectory() ? mFiles[i].getName() + "/" : mFiles[i].getName();
        }
        setTitle(dir.getAbsolutePath());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = position == 0 ? mDir.getParentFile() : mFiles[position - 1];
        // The ".." row at the filesystem root has no parent, so that tap does nothing.
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            show(file);
        } else {
            Intent data = new Intent();
            data.putExtra("FilePath", file.getAbsolutePath());
            setResult(1, data);
            finish();
        }
    }
}
