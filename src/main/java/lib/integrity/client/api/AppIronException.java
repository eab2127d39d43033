/*
 * Carries a failed integrity check's numeric result code alongside its message, so callers can
 * show or branch on both.
 */
package lib.integrity.client.api;

/**
 * 무결성 검증 실패 (결과 코드와 메시지)
 */
public class AppIronException extends Exception {
    public final int code;

    public AppIronException(int code, String message) {
        super(message);
        this.code = code;
    }
}
