/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant under a nested class.
 */
package com.brasara.driver.simulator;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.brasara.driver.simulator.permission.C2D_MESSAGE";
    }
}
