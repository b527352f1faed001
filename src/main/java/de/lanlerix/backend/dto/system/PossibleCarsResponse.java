package de.lanlerix.backend.dto.system;

/**
 * Answer of GET /system/cars. No caller reads a member of it.
 */
public class PossibleCarsResponse {

    public PossibleCarsResponse() {
    }
}
