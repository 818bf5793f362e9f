package com.zalvovan.mpoker;

/**
 * This class is used when you want to reference a permission by name in Java.
 * It defines a String constant for a permission for each permission element in the
 * application's package.
 */
public final class Manifest
{
    static public final class permission
    {
        /**
         * Must match the permission name declared in the application manifest exactly.
         */
        public static final String C2D_MESSAGE       = "com.zalvovan.mpoker.permission.C2D_MESSAGE";
    }
}
