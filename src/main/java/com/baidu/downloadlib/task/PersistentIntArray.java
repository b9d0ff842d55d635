/*
 * Keeps a fixed-size int array in a file through Java serialization, so a later run can read it
 * back; here it holds per-block write offsets. The constructor loads or deletes the file. set
 * updates memory and writes the whole array at most once per 300 ms, and get reads only from
 * memory.
 */
package com.baidu.downloadlib.task;

import com.baidu.downloadlib.util.DownloadLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 整型数组的文件持久化存储
 */
class PersistentIntArray {
    private final int capacity;
    private final File file;
    private int[] values;
    private long lastWriteTime = 0;

    PersistentIntArray(String f, int size, boolean delete) {
        capacity = size;
        file = new File(f);
        values = new int[capacity];
        // If loading fails, the array stays all zeros, which TaskBlock reads as nothing saved.
        if (file.exists()) {
            if (delete)
                file.delete();
            else
                load(file);
        }
    }

    public void set(int i, int b) {
        synchronized (this) {
            if (i >= 0 && i < capacity) {
                values[i] = b;
                save();
            } else
                DownloadLog.error("setByte:out of range");
        }
    }

    public int get(int i) {
        int result = 0;
        // An out-of-range index returns 0, the same as nothing saved.
        if (i >= 0 && i < capacity)
            result = values[i];
        else
            DownloadLog.error("getByte:out of range");

        return result;
    }

    private void load(File file) {
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream sis = new ObjectInputStream(fis)) {
            values = (int[]) (sis.readObject());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void save() {
        // The first set only records the time, and later ones write only if 300 ms have passed. An
        // offset set within 300 ms of the last write stays in memory only until a later set writes
        // it.
        if (0 == lastWriteTime) {
            lastWriteTime = System.currentTimeMillis();
            return;
        } else if (System.currentTimeMillis() - lastWriteTime < 300L)
            return;
        else
            lastWriteTime = System.currentTimeMillis();
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream sos = new ObjectOutputStream(fos)) {
            sos.writeObject(values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void delete() {
        synchronized (this) {
            // Only the file is removed; the values in memory stay as they are.
            file.delete();
        }
    }
}
