// Stand-in for the image chooser library's ImageChooserManager (com.kbeanie.imagechooser.api).
//
// choose() starts, for result with the chooser type as request code:
//   REQUEST_PICK_PICTURE    -> Intent.ACTION_GET_CONTENT, type "image/*", plus the extras given to
//                              setExtras; returns null (the path is known only once picked);
//   REQUEST_CAPTURE_PICTURE -> MediaStore.ACTION_IMAGE_CAPTURE with MediaStore.EXTRA_OUTPUT, a
//                              file:// Uri of a new file in the app's storage; returns its path
//                              (the camera writes the image there).
// The app's storage is <external files dir>/imagechooser; clearOldFiles() empties it.
// submit(requestCode, data) is given the activity result:
//   pick    -> the image at data.getData() (or each item of data.getClipData() when there is no
//              data Uri) is copied, through the ContentResolver, into the app's storage;
//   capture -> the file that choose() (or reinitialize(path)) named is used as it is.
// Each image gets two thumbnails beside it, "<name>_thumb.jpg" (half its width and height) and
// "<name>_thumb_small.jpg" (a quarter), unless the manager was made without thumbnails. Then the
// listener gets onImageChosen(ChosenImage), or onImagesChosen(ChosenImages) for clip data, or
// onError(reason) when there is no image or it cannot be read or decoded. submit does the work and
// calls the listener on the calling thread, before it returns.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageChooserManager {

    private final Activity activity;
    private final int type;
    private final boolean shouldCreateThumbnails;
    private Bundle extras;
    private ImageChooserListener listener;
    private String filePathOriginal;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void clearOldFiles() {
        File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public String choose() {
        Intent intent;
        if (type == ChooserType.REQUEST_PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            filePathOriginal = null;
        } else if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
            File file = new File(folder(), "IMG_" + System.currentTimeMillis() + ".jpg");
            filePathOriginal = file.getAbsolutePath();
            Uri output = Uri.fromFile(file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The output Uri is also the intent's clip data, with the write grant, so the camera may
            // write to it and the framework leaves the file Uri as it is.
            intent.setClipData(ClipData.newRawUri(null, output));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, type);
        return filePathOriginal;
    }

    public void reinitialize(String filePath) {
        filePathOriginal = filePath;
    }

    public void submit(int requestCode, Intent data) {
        if (requestCode != type) {
            listener.onError("The result (request code " + requestCode + ") is not for this chooser (type " + type + ")");
            return;
        }
        try {
            if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
                File file = filePathOriginal == null ? null : new File(filePathOriginal);
                if (file == null || file.length() == 0) {
                    listener.onError("The camera saved no image");
                    return;
                }
                listener.onImageChosen(process(file));
            } else if (data != null && data.getData() != null) {
                listener.onImageChosen(process(copy(data.getData(), 0)));
            } else if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                ClipData clip = data.getClipData();
                List<ChosenImage> images = new ArrayList<ChosenImage>();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    images.add(process(copy(clip.getItemAt(i).getUri(), i)));
                }
                listener.onImagesChosen(new ChosenImages(images));
            } else {
                listener.onError("No image was picked");
            }
        } catch (IOException e) {
            listener.onError(e.getMessage());
        }
    }

    private File folder() {
        File folder = new File(activity.getExternalFilesDir(null), "imagechooser");
        folder.mkdirs();
        return folder;
    }

    private File copy(Uri uri, int index) throws IOException {
        String name = uri.getLastPathSegment();
        String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
        File file = new File(folder(), "IMG_" + System.currentTimeMillis() + "_" + index + extension);
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not read " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private ChosenImage process(File original) throws IOException {
        if (!shouldCreateThumbnails) {
            return new ChosenImage(original.getAbsolutePath(), null, null);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Not an image: " + original.getName());
        }
        String base = original.getAbsolutePath();
        int dot = base.lastIndexOf('.');
        if (dot > base.lastIndexOf(File.separatorChar)) {
            base = base.substring(0, dot);
        }
        String thumbnail = thumbnail(bitmap, 2, base + "_thumb.jpg");
        String thumbnailSmall = thumbnail(bitmap, 4, base + "_thumb_small.jpg");
        return new ChosenImage(original.getAbsolutePath(), thumbnail, thumbnailSmall);
    }

    private String thumbnail(Bitmap bitmap, int divisor, String path) throws IOException {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / divisor),
                Math.max(1, bitmap.getHeight() / divisor), true);
        OutputStream out = new FileOutputStream(path);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return path;
    }
}
