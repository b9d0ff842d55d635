package com.baidu.otaplugin;

public final class R {
    public static final class string {
        public static final int app_name = 2130771968;
    }
}
