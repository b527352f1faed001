package de.lanlerix.backend;

import de.lanlerix.backend.dto.ErrorCode;

/**
 * Callback for failed backend calls; Backend wraps it in LanlerixErrorListener.
 */
public interface BackendErrorListener {
    public void onErrorCode(ErrorCode errorCode);
}
