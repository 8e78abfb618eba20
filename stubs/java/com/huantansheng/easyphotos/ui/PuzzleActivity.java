// Stands in for EasyPhotos' puzzle screen (com.huantansheng.easyphotos): stacks the given photos into one image,
// shows it, and on confirm saves it as a PNG in the given folder and returns it under "keyOfEasyPhotosResult".
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stacks the photos top to bottom at 1080 pixels wide, with none of the templates or editing that
 * EasyPhotos' puzzle screen offers.
 */
public class PuzzleActivity extends Activity {

    private static final int WIDTH = 1080;
    private static ImageEngine imageEngine;

    public static void startWithPhotos(Fragment fragment, ArrayList<Photo> photos, String puzzleSaveDirPath,
                                       String puzzleSaveNamePrefix, int requestCode, boolean replaceCustom,
                                       ImageEngine imageEngine) {
        PuzzleActivity.imageEngine = imageEngine;
        Intent intent = new Intent(fragment.getActivity(), PuzzleActivity.class)
                .putParcelableArrayListExtra("keyOfPuzzleFiles", photos)
                .putExtra("keyOfPuzzleSaveDir", puzzleSaveDirPath)
                .putExtra("keyOfPuzzleSaveNamePrefix", puzzleSaveNamePrefix);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Photo> photos = getIntent().getParcelableArrayListExtra("keyOfPuzzleFiles");
        final Bitmap puzzle = compose(photos);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(puzzle);
        preview.setAdjustViewBounds(true);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> save(puzzle));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done);
        setContentView(root);
    }

    private Bitmap compose(List<Photo> photos) {
        List<Bitmap> parts = new ArrayList<>();
        int height = 0;
        for (Photo photo : photos) {
            Bitmap bitmap = load(photo);
            if (bitmap == null) continue;
            parts.add(bitmap);
            height += bitmap.getHeight() * WIDTH / bitmap.getWidth();
        }
        Bitmap puzzle = Bitmap.createBitmap(WIDTH, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(puzzle);
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (Bitmap part : parts) {
            int h = part.getHeight() * WIDTH / part.getWidth();
            canvas.drawBitmap(Bitmap.createScaledBitmap(part, WIDTH, h, true), 0, top, null);
            top += h;
        }
        return puzzle;
    }

    private Bitmap load(Photo photo) {
        try {
            if (imageEngine != null) return imageEngine.getCacheBitmap(this, photo.uri, WIDTH, WIDTH);
        } catch (Exception ignored) {
        }
        return photo.path == null ? null : BitmapFactory.decodeFile(photo.path);
    }

    private void save(Bitmap puzzle) {
        File dir = new File(getIntent().getStringExtra("keyOfPuzzleSaveDir"));
        File file = new File(dir, getIntent().getStringExtra("keyOfPuzzleSaveNamePrefix")
                + System.currentTimeMillis() + ".png");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            puzzle.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Photo result = new Photo(file.getName(), Uri.fromFile(file), file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putExtra("keyOfEasyPhotosResult", result));
        finish();
    }
}
