// Stands in for EasyPhotos' picker screen (com.huantansheng.easyphotos): lists the device's images, lets the user tick
// some and returns them under "keyOfEasyPhotosResult".
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

/**
 * Lists images without asking for storage permission and applies no selection limit or other
 * EasyPhotos settings, unlike the library's album.
 */
public class EasyPhotosActivity extends Activity {

    public static void start(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), EasyPhotosActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<Photo> photos = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                photos.add(new Photo(cursor.getString(1), uri, cursor.getString(2)));
                names.add(cursor.getString(1));
            }
        }
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            ArrayList<Photo> selected = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                if (list.isItemChecked(i)) selected.add(photos.get(i));
            }
            setResult(RESULT_OK, new Intent()
                    .putParcelableArrayListExtra("keyOfEasyPhotosResult", selected)
                    .putExtra("keyOfEasyPhotosResultSelectedOriginal", false));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done);
        setContentView(root);
    }
}
