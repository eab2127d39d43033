/*
 * Immutable holder for a successful integrity check's session ID and token; both fields are final
 * and set only by the constructor.
 */
package lib.integrity.client.api;

/**
 * 무결성 검증 성공 결과 (세션 아이디, 토큰)
 */
public class InspectResult {
    public final String sessionId;
    public final String token;

    public InspectResult(String sessionId, String token) {
        this.sessionId = sessionId;
        this.token = token;
    }
}
