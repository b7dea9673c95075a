package com.melvovio.app.utils;

public class BuildFlags {

    public static boolean isTestBuild() {
        return BroadcastUtils.isTestBuild();
    }
}
