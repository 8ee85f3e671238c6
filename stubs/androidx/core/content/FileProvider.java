// Stand-in for androidx.core.content.FileProvider: serves files under the cache-path roots that
// its android.support.FILE_PROVIDER_PATHS meta-data names, as content://AUTHORITY/NAME/FILE, for
// reading and writing.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private Map<String, File> roots;

    /** Root name to folder, from the provider's paths meta-data. */
    private static Map<String, File> roots(Context context, ProviderInfo info) {
        Map<String, File> roots = new HashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS")) {
            for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                // Only cache-path entries become roots here; the library also maps files-path,
                // external-path and other tags.
                if (event == XmlResourceParser.START_TAG && "cache-path".equals(xml.getName())) {
                    roots.put(xml.getAttributeValue(null, "name"),
                            new File(context.getCacheDir(), xml.getAttributeValue(null, "path")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable FileProvider paths", e);
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, info).entrySet()) {
                String folder = root.getValue().getCanonicalPath();
                if (path.startsWith(folder + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey()).appendEncodedPath(path.substring(folder.length() + 1)).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        roots = roots(context, info);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = uri.getPathSegments().isEmpty() ? null : roots.get(uri.getPathSegments().get(0));
        if (root == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(root, uri.getPathSegments().get(1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Every URI reports image/jpeg here, whereas the library derives the type from the file's
     * extension.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    /**
     * Deletion does nothing and returns 0 here, whereas the library deletes the file.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
