package de.lanlerix.backend.dto;

import de.lanlerix.R;

/**
 * Error classes shown to the user. The server names one in the "errorCode" key of its error
 * body by the constant's name; the others are derived from the kind of Volley error.
 */
public enum ErrorCode {
    INTERNAL_ERROR(R.string.error_msg_internal_error),
    TIMEOUT(R.string.error_msg_timeout),
    SERVER_ERROR(R.string.error_msg_server_error),
    NO_CONNECTION(R.string.error_msg_no_connection);

    private final int messageId;

    ErrorCode(int messageId) {
        this.messageId = messageId;
    }

    /**
     * @return the string resource id of the message shown for this error
     */
    public int getMessageId() {
        return this.messageId;
    }
}
