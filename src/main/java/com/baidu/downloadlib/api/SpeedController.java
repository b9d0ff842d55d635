/*
 * Gives workers a sleep value and takes counts of bytes read.
 */
package com.baidu.downloadlib.api;

public interface SpeedController {
    long getSleep();

    void reportBytes(int data);
}
