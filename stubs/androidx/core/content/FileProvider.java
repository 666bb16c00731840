// Stand-in for androidx.core's FileProvider (androidx.core is not served by Maven Central).
// Only what the app calls: getUriForFile, and openFile for the app that reads the URI.
// It shares the app's external files folder as "ext" and its cache folder as "cache".
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String put = file.getCanonicalPath();
            for (String koren : new String[] {"ext", "cache"}) {
                File papka = papka(context, koren);
                if (papka == null) continue;
                String osnova = papka.getCanonicalPath() + File.separator;
                if (put.startsWith(osnova)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(koren).appendEncodedPath(Uri.encode(put.substring(osnova.length()), "/"))
                            .build();
                }
            }
        } catch (IOException ignored) {
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private static File papka(Context context, String koren) {
        return "ext".equals(koren) ? context.getExternalFilesDir(null) : context.getCacheDir();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File papka = papka(getContext(), uri.getPathSegments().get(0));
            File file = new File(papka, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
            if (papka == null || !file.getCanonicalPath().startsWith(papka.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
