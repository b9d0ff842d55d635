/*
 * Checks whether a directory's volume has more free bytes than a download needs; a size of 0 or
 * less always passes.
 */
package com.baidu.downloadlib.util;

import java.io.File;

public final class StorageUtils {
    public static boolean hasEnoughSpace(int size, String dir) {
        boolean enough;
        DownloadLog.info("call checkSpace");
        if (size <= 0) {
            enough = true;
        } else {
            // walk up to the nearest existing directory
            File file = new File(dir);
            // Climbs to the first existing ancestor, since a path not yet created reports no free
            // space.
            while (!file.isDirectory()) {
                file = file.getParentFile();
            }
            double space = file.getFreeSpace() / 1024.0 / 1024.0;
            double need = size / 1024.0 / 1024.0;
            // Equal amounts count as not enough: need must be strictly below the free space.
            enough = Double.compare(need, space) < 0;
            if (enough) {
                DownloadLog.info("enough space:need=%f MB,space=%f MB", need, space);
            } else {
                DownloadLog.warn("no enough space:need=%f MB,space=%f MB", need, space);
            }
        }
        return enough;
    }
}
