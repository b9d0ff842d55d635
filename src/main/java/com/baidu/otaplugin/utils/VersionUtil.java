/*
 * Compares dotted version strings numerically over their first four parts. Parts that are missing,
 * beyond the fourth, or not integers count as zero.
 */
package com.baidu.otaplugin.utils;

import android.text.TextUtils;

public final class VersionUtil {
    public static int compareVersions(String versionA, String versionB) {
        Version a = new Version(versionA);
        Version b = new Version(versionB);
        return a.compareTo(b);
    }

    private static class Version {
        private final int[] parts = new int[4];

        Version(String verStr) {
            if(!TextUtils.isEmpty(verStr)) {
                String[] array = verStr.split("\\.");
                final int len = Math.min(4, array.length);
                for (int i = 0; i < len; i++) {
                    try {
                        parts[i] = Integer.parseInt(array[i]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        int compareTo(Version another) {
            int v = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] > another.parts[i]) {
                    v = 1;
                    break;
                } else if (parts[i] < another.parts[i]) {
                    v = -1;
                    break;
                }
            }
            return v;
        }

        /**
         * Always prints four parts, so "2.1" prints as 2.1.0.0.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                sb.append(parts[i]).append(".");
            }
            final String verStr = sb.toString();
            return verStr.substring(0, verStr.length() - 1);
        }
    }
}
