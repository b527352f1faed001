package de.lanlerix.backend.dto.user;

/**
 * The push registration the backend keeps for a device. No caller reads a member of it.
 */
public class PushRegistration {

    public PushRegistration() {
    }
}
