/*
 * Stand-in for Google Play's APK-expansion Zip File library, which no registry here serves.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * The expansion zips, opened, the main one first.
 */
public class ZipResourceFile {
    private final List<ZipFile> mZipFiles = new ArrayList<ZipFile>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        mZipFiles.add(new ZipFile(zipFileName));
    }
}
