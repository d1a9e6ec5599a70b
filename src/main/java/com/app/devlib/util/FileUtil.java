/*
 * Deletion helpers built on java.io.File; the boolean results of delete are not checked.
 */
package com.app.devlib.util;

import java.io.File;

public class FileUtil {

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * 删除目录下的文件，deleteDir为true时再删除目录本身
     */
    public static void deleteFileDir(String dir, boolean deleteDir) {
        File folder = new File(dir);
        // listFiles returns null when dir is missing or not a directory, so only the optional
        // removal of dir itself then runs.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first and then removed, because File.delete only
                    // removes empty directories.
                    deleteFileDir(file.getAbsolutePath(), true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDir) {
            folder.delete();
        }
    }
}
