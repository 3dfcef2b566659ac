package com.brivafen.sitetracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.brivafen.sitetracker.model.DocImg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Files the screens attach: camera captures, picked files, reduced pictures and uploads.
 */
public class FileUtils {

    /**
     * The longest side a reduced picture keeps, in pixels.
     */
    static final int MAX_SIDE = 1280;

    /**
     * A camera intent that writes to a new file through the FileProvider; the file's path is in
     * the extra "filepath".
     */
    public static Intent cameraProcess(Activity activity) {
        // Kept in the app's external files folder. The time in milliseconds keeps names apart.
        File file = new File(activity.getExternalFilesDir(null), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes through a content Uri, with write permission granted below.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(activity, file.getAbsolutePath()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The caller reads the path back from this intent to find the capture.
        intent.putExtra("filepath", file.getAbsolutePath());
        return intent;
    }

    public static Uri getUri(Context context, String path) {
        // The authority must match the FileProvider declared for this package, and the file must
        // lie under one of its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    /**
     * A file path for the Uri: a file Uri's own path, or else a copy of the content in the cache
     * folder under its display name.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Used when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Some providers have no display-name column. The index check avoids reading column
            // -1.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getFileName strips any path in the display name, so the copy stays in the cache folder.
        // The time prefix keeps copies of files with the same name apart.
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + getFileName(name));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * A copy of the picture whose longer side is at most MAX_SIDE pixels, as JPEG; a file that is
     * not a picture comes back as it is.
     */
    public static String getReducePic(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded, such as a PDF, reports no size and is returned unchanged.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return path;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Halves the size until the longest side fits, using integer division. For 4000x3000:
        // 4000/2=2000 is still over 1280, and 4000/4=1000 fits, so the sample size is 4 and the
        // picture decodes at 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        File file = new File(context.getCacheDir(), "reduced_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 80, whatever the source format was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return file.getAbsolutePath();
    }

    /**
     * Whether the path is one of the app's own copies in the cache folder (a reduced picture or a
     * copied content Uri), which the app may delete; a document picked from the user's own folder
     * is not.
     */
    public static boolean isAppCopy(Context context, String path) {
        // A plain prefix test on the cache folder's path.
        return path.startsWith(context.getCacheDir().getPath());
    }

    /**
     * The comma list of file names without the file's own name: its server name if it was
     * uploaded in this visit, else the name in its file_url. For example, removing "b.jpg" from
     * "a.jpg,b.jpg,c.jpg" gives "a.jpg,c.jpg".
     */
    public static String removeFileName(String names, DocImg doc) {
        String name = TextUtils.isEmpty(doc.response_name) ? getFileName(doc.file_url) : doc.response_name;
        // An empty list splits into one empty name, and joining it gives back "".
        ArrayList<String> list = new ArrayList<>(Arrays.asList(names.split(",")));
        // Removes only the first equal entry. A name not in the list leaves it unchanged.
        list.remove(name);
        return TextUtils.join(",", list);
    }

    /**
     * Adds the server files of a comma list of names (an offline answer keeps them in
     * "loaded_images") to the list as server items, status 2.
     */
    public static void addServerFiles(ArrayList<DocImg> list, String baseUrl, String names) {
        if (!TextUtils.isEmpty(names)) {
            for (String name : names.split(",")) {
                // Status 2 marks the file as already on the server.
                list.add(new DocImg().setFileUrl(baseUrl + name).setUploadStatus(2));
            }
        }
    }

    /**
     * If reading fails, whatever was read so far is returned, possibly no bytes at all.
     */
    public static byte[] getBytes(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    public static String getFileName(String pathOrUrl) {
        // A value without "/" comes back whole.
        return pathOrUrl.substring(pathOrUrl.lastIndexOf('/') + 1);
    }

    public static String getMimeType(String path) {
        // Guessed from the extension only. An unknown extension gives null.
        return URLConnection.guessContentTypeFromName(getFileName(path));
    }

    public static boolean isImage(String path) {
        String type = getMimeType(path);
        return type != null && type.startsWith("image/");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
