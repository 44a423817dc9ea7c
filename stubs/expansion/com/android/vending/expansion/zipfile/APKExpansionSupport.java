/*
 * Stand-in for Google Play's APK-expansion Zip File library, which no registry here serves.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    /**
     * The main expansion zip, with the patch one where there is one, from the app's OBB folder.
     * Throws where the main one can't be read as a zip.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile file = new ZipResourceFile(
                Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion)));
        File patch = new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, patchVersion)));
        if (patchVersion > 0 && patch.exists()) {
            file.addPatchFile(patch.getPath());
        }
        return file;
    }
}
