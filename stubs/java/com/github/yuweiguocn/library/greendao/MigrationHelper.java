package com.github.yuweiguocn.library.greendao;

/**
 * Stand-in for the greenDAO migration helper, which no registry here serves: only the debug
 * switch that FGDBHelper sets.
 */
public final class MigrationHelper {
    public static boolean DEBUG = false;
}
