/*
 * Reads one bundled asset into a string through Utils.readText, with the stream closed on success
 * and failure alike.
 */
package com.valrera.android.xsbusi.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {

    /**
     * The whole text of an asset, read as UTF-8.
     */
    public static String getStringFromAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return Utils.readText(in);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception, so callers handle no
            // IOException.
            throw new IllegalStateException("cannot read asset " + fileName, e);
        }
    }
}
