/*
 * Helpers that lesson loading shares: the folder where lesson files are written, and a reader that
 * turns a stream into a JSON object.
 */
package com.talvolix.drawcaricatures;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class Utils {

    /**
     * The folder where downloaded lessons lie: their "<ident>_<language>.json" and PNG files.
     */
    public static File getStoragePath(Context context) {

        return context.getFilesDir();
    }

    /**
     * Reads the whole stream as UTF-8, closes it and returns its JSON object.
     */
    public static JSONObject parseJSONFile(InputStream is) throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            // Copies in 8 KB chunks until read returns -1; the finally closes the stream even when
            // reading fails.
            for (int n; (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        // Decoding only after all bytes are collected keeps a multibyte UTF-8 character that spans
        // two chunks intact; text that is not a JSON object throws JSONException.
        return new JSONObject(out.toString("UTF-8"));
    }
}
