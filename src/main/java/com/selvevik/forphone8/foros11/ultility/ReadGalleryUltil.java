package com.selvevik.forphone8.foros11.ultility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.selvevik.forphone8.foros11.entity.ItemGridViewGallery;

import java.util.ArrayList;

/**
 * Reads the device's pictures for the gallery strip of GalleryFragment.
 */
public class ReadGalleryUltil {

    public static final int PERMISSION_REQUEST_CODE = 130;

    public interface ReadGalleryComplete {
        void loadComplete(ArrayList<ItemGridViewGallery> arrUri);
    }

    public static class NoPermissionException extends Exception {
    }

    public static boolean hasReadPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer reaches the fragment's onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    public static void askReadPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Queries the images newest first off the main thread. The list handed to loadComplete starts
     * with null (the header row); every other entry pairs two paths, top and bottom, the bottom
     * staying null for the last entry of an odd count.
     */
    public static void readImageFromGallery(final Context context, final ReadGalleryComplete callback) throws NoPermissionException {
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }
        new AsyncTask<Void, Void, ArrayList<ItemGridViewGallery>>() {
            @Override
            protected ArrayList<ItemGridViewGallery> doInBackground(Void... voids) {
                ArrayList<ItemGridViewGallery> arrUri = new ArrayList<>();
                arrUri.add(null);
                Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null, null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (cursor == null) {
                    return arrUri;
                }
                ItemGridViewGallery item = null;
                while (cursor.moveToNext()) {
                    if (item == null) {
                        item = new ItemGridViewGallery();
                        item.uriTop = cursor.getString(0);
                        arrUri.add(item);
                    } else {
                        item.uriBottom = cursor.getString(0);
                        item = null;
                    }
                }
                cursor.close();
                return arrUri;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemGridViewGallery> arrUri) {
                callback.loadComplete(arrUri);
            }
        }.execute();
    }
}
