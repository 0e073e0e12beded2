/*
 * Helpers for native code, which receives results through two callback interfaces. They open a
 * packaged asset as a descriptor with offset and length, report free data space and total RAM in
 * megabytes, and list, delete and create files under the app files directory. getNumFiles walks
 * that directory recursively, passes each sorted entry's name to SaveCallback, and returns the
 * count.
 */
package com.solneren.android.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PDFileSystem {
    private static final String TAG = "#PDFileSystem";

    public interface SaveCallback {
        void JNISaveFileName(String name);
    }

    public interface AssetCallback {
        void JNIFileOpenAssetCallback(FileDescriptor fd, int offset, int size);
    }

    /**
     * openFd only works for assets stored uncompressed in the package. Any IOException, including
     * that case, becomes an AssertionError, which callers catching Exception will not intercept.
     */
    public static void fileOpenAsset(Context context, String filename, AssetCallback cb) {
        AssetManager am = context.getAssets();
        try {
            AssetFileDescriptor ar = am.openFd(filename);
            // Offset and length are narrowed to int before being passed to the callback.
            int offset = (int) ar.getStartOffset();
            int size = (int) ar.getLength();
            cb.JNIFileOpenAssetCallback(ar.getFileDescriptor(), offset, size);
        } catch (IOException e) {
            System.out.println(filename + " FileOpen exception!!!");
            throw new AssertionError(filename + " FileOpen exception!!!");
        }
    }

    public static int getFreeSpaceMb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize;
        long freeSpace;
        // Below API 18 only the int-returning getters exist; the long versions are used from API
        // 18 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
            freeSpace = stat.getAvailableBlocks();
        } else {
            blockSize = stat.getBlockSizeLong();
            freeSpace = stat.getAvailableBlocksLong();
        }
        // The product is computed in long before dividing by 1 MiB. For example, 4096-byte blocks
        // × 262144 free blocks = 1 GiB, which gives 1024.
        return (int) ((blockSize * freeSpace) / 1048576);
    }

    public static int getPhysMem() {
        int memory = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // The first line of /proc/meminfo reads like "MemTotal: 3915776 kB". After splitting
            // on whitespace, temp[1] is the kB figure, so 3915776 / 1024 gives 3824 MB.
            String firstLine = reader.readLine();
            String[] temp = firstLine.split("\\s+");
            for (String word : temp) {
                Log.i(firstLine, word + "\t");
            }
            memory = Integer.valueOf(temp[1]).intValue() / 1024;
            reader.close();
            System.out.println("INIT MEM = " + memory + "Mb");
        } catch (IOException e) {
            // On a read failure the method returns 0.
            e.getMessage();
        }
        return memory;
    }

    public void delete(String path) {
        if (new File(path).delete()) {
        }
    }

    public void dir(String path) {
        listFilesForFolder(new File(path));
    }

    /**
     * Returns files and directories alike. Each directory entry is followed by its own contents,
     * and every level sorts its whole accumulated list by File.compareTo. A null listing, from a
     * non-directory or an I/O error, yields an empty list.
     */
    public List<File> getFiles(File parentDir) {
        List<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : Arrays.asList(files)) {
                inFiles.add(file);
                if (!file.isFile()) {
                    inFiles.addAll(getFiles(file));
                }
            }
            Collections.sort(inFiles);
        }
        return inFiles;
    }

    public int getNumFiles(Context context, SaveCallback cb) {
        List<File> paths = getFiles(context.getFilesDir());
        for (int i = 0; i < paths.size(); i++) {
            // Only bare names are sent, so the same name in two subdirectories is reported twice,
            // and directory names are included.
            cb.JNISaveFileName(paths.get(i).getName());
        }
        return paths.size();
    }

    public void listFilesForFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listFilesForFolder(f);
            }
        }
    }

    /**
     * Creates a single level relative to the files directory. It fails if the parent is missing,
     * and the result is ignored.
     */
    public void mkdir(Context context, String dir) {
        new File(context.getFilesDir(), dir).mkdir();
    }
}
