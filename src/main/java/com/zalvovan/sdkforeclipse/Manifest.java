package com.zalvovan.sdkforeclipse;

/**
 * 해당 Java는 Eclipse환경의 Manifest.java 에러를 해소
 *
 */
public final class Manifest {
    /**
     * Same value as com.rentefen.aden.Manifest; change both together if the package name
     * changes.
     */
    public static final class permission {
        /**
         * 푸시알림을 위한 권한이며 "패키지 명.permission.C2D_MESSAGE"와 동일해야합니다.
         * ex) com.zalvovan.sample : com.zalvovan.sample.permission.C2D_MESSAGE
         */
        public static final String C2D_MESSAGE = "com.rentefen.aden.permission.C2D_MESSAGE";
    }
}
