/*
 * Groups permission name strings as compile-time constants so other code can refer to them without
 * repeating the literal text.
 */
package com.netease.nim.demo;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_MSG = "com.netease.nim.demo.permission.RECEIVE_MSG";
        public static final String MIPUSH_RECEIVE = "com.netease.nim.demo.permission.MIPUSH_RECEIVE";
    }
}
