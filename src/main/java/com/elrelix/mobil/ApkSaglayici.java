package com.elrelix.mobil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkSaglayici extends ContentProvider {
    /**
     * adres builds every Uri with this authority, so it must match the one the provider is
     * registered under.
     */
    static final String YETKI = "com.elrelix.mobil.apk";

    /**
     * Only the file name is kept, so the file must sit in files/apk for dosya to find it again.
     */
    static Uri adres(File dosya) {
        return Uri.parse("content://" + YETKI + '/' + dosya.getName());
    }

    @Override public boolean onCreate() { return true; }

    private File dosya(Uri uri) {
        String ad = uri.getLastPathSegment();
        // The pattern allows 1 to 91 characters, starting with a letter or digit and containing no
        // slash, so the lookup stays inside files/apk: "app-1.5.apk" passes, ".apk" fails.
        if (ad == null || !ad.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,90}")
                || !ad.endsWith(".apk") || getContext() == null) return null;
        File d = new File(new File(getContext().getFilesDir(), "apk"), ad);
        // Missing files and directories give null, which openFile turns into FileNotFoundException
        // and query into a null cursor.
        return d.isFile() ? d : null;
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused.
        if (mode == null || !mode.equals("r")) throw new FileNotFoundException("yalniz okuma");
        File d = dosya(uri);
        if (d == null) throw new FileNotFoundException("dosya yok");
        return ParcelFileDescriptor.open(d, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] sutunlar, String s, String[] a, String sira) {
        // Requested columns other than name and size stay null in the single row; with no
        // projection, both are returned.
        File d = dosya(uri);
        if (d == null) return null;
        String[] istenen = sutunlar != null ? sutunlar
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(istenen, 1);
        Object[] satir = new Object[istenen.length];
        for (int i = 0; i < istenen.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(istenen[i])) satir[i] = d.getName();
            else if (OpenableColumns.SIZE.equals(istenen[i])) satir[i] = d.length();
        }
        c.addRow(satir);
        return c;
    }

    /**
     * Writes change nothing, returning 0 or null.
     */
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
}
