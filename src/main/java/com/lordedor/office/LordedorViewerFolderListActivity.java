/*
 * Lists the plain files in the root of external storage, sorted by name, and when one is tapped
 * sends an ACTION_VIEW intent with that file's URI for another activity to handle, showing a short
 * toast when no activity accepts it.
 */
package com.lordedor.office;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class LordedorViewerFolderListActivity extends ListActivity {
    private File mDir;

    private class OnItemClickListener implements AdapterView.OnItemClickListener {
        private LordedorViewerFolderListActivity mFolderList;

        public OnItemClickListener(LordedorViewerFolderListActivity folderList) {
            mFolderList = folderList;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Forwards the tapped row's position and id to the activity.
            mFolderList.onItemClick(position, id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDir = Environment.getExternalStorageDirectory();
        // Subfolders are left out, and sorting uses String order, so uppercase names come before
        // lowercase ones.
        String[] names = mDir.list((dir, name) -> new File(dir, name).isFile());
        Arrays.sort(names);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        getListView().setOnItemClickListener(new OnItemClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onItemClick(int position, long id) {
        ListView listView = getListView();
        String filename = (String)listView.getItemAtPosition(position);
        // The row holds a bare name, so it is resolved against the same folder that was listed.
        File path = new File(mDir, filename);

        Uri uri = Uri.fromFile(path);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed activity handles ACTION_VIEW for this file.
            Toast.makeText(this, "Activity not found for this file.", Toast.LENGTH_SHORT).show();
        }
    }
}
