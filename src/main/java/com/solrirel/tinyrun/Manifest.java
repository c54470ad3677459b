/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.solrirel.tinyrun;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solrirel.tinyrun.permission.C2D_MESSAGE";
    }
}
