package de.lanlerix.backend.dto;

/**
 * The server's JSON error body. errorCode is null when the body carries no code.
 */
public class ErrorResponse {

    private ErrorCode errorCode;

    public ErrorResponse() {
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
