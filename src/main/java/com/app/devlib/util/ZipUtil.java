/*
 * Packs files into a zip archive and unpacks one into a directory. zipFile walks the given array,
 * sending directories through the recursive zipDirectory and plain files to the overload that
 * stores them by bare name. zipDirectory names entries by their path relative to the listed
 * directory. unzipFile recreates the entries under a target folder and skips any whose resolved
 * path leaves it. IOExceptions are logged rather than thrown.
 */
package com.app.devlib.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Example: given a.txt and a folder logs holding b.txt, the archive gets the entries a.txt and
     * logs/b.txt. Two inputs with the same entry name make putNextEntry throw a ZipException,
     * which ends the archive at that point and is logged.
     */
    public static void zipFile(File[] files, String outputFileName) {
        try (FileOutputStream fos = new FileOutputStream(outputFileName);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (File file : files) {
                if (file.isDirectory()) {
                    // 压缩目录
                    zipDirectory(file, file.getName(), zos);
                } else {
                    // 压缩单个文件
                    zipSingleFile(file, zos);
                }
            }
        } catch (IOException e) {
            Log.e("zipfile", e.getMessage());
        }
    }


    private static void zipSingleFile(File file, ZipOutputStream zos) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        ZipEntry zipEntry = new ZipEntry(file.getName());
        zos.putNextEntry(zipEntry);

        byte[] buffer = new byte[4096];
        int bytesRead;
        // read returns -1 only at end of file, so the loop copies every chunk of up to 4096 bytes.
        while ((bytesRead = fis.read(buffer)) >= 0) {
            zos.write(buffer, 0, bytesRead);
        }

        zos.closeEntry();
        fis.close();
    }

    /**
     * Only files produce entries, so empty subfolders are absent from the archive; parentFolder
     * grows by one name per level, giving names such as logs/old/c.txt.
     */
    private static void zipDirectory(File folder, String parentFolder, ZipOutputStream zos) throws IOException {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipDirectory(file, parentFolder + "/" + file.getName(), zos);
                } else {
                    zipSingleFile(file, parentFolder, zos);
                }
            }
        }
    }

    private static void zipSingleFile(File file, String parentFolder, ZipOutputStream zos) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        String zipEntryName = parentFolder + "/" + file.getName();
        ZipEntry zipEntry = new ZipEntry(zipEntryName);
        zos.putNextEntry(zipEntry);

        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = fis.read(buffer)) >= 0) {
            zos.write(buffer, 0, bytesRead);
        }

        zos.closeEntry();
        fis.close();
    }


    public static void unzipFile(String zipFile, String destDir) {
        try {
            File dir = new File(destDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The trailing separator stops a sibling such as dest2 from passing the prefix check
            // for dest.
            String destPath = dir.getCanonicalPath() + File.separator;

            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                // The path is built from destDir as given, then compared in canonical form, so an
                // entry such as ../x resolves outside the target and is skipped.
                File entryFile = new File(destDir + File.separator + entryName);

                // Skip entries that would land outside the target directory
                if (!entryFile.getCanonicalPath().startsWith(destPath)) {
                    zis.closeEntry();
                    zipEntry = zis.getNextEntry();
                    continue;
                }

                if (!zipEntry.isDirectory()) {
                    // Creates missing parent folders, since an entry for a file can appear without
                    // a preceding entry for its folder.
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(entryFile);

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = zis.read(buffer)) >= 0) {
                        fos.write(buffer, 0, bytesRead);
                    }

                    fos.close();
                } else {
                    entryFile.mkdirs();
                }

                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }

            zis.close();
            fis.close();
        } catch (IOException e) {
            Log.e("unzipFile failured, exception->", e.getMessage());
        }
    }
}
