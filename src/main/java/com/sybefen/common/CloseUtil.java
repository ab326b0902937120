/*
 * Closes any AutoCloseable without letting a failure escape: null is skipped and every Exception
 * from close() is swallowed.
 */
package com.sybefen.common;

/**
 * 安静关闭资源, 忽略close()抛出的异常
 */
public final class CloseUtil {

    private CloseUtil() {
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
