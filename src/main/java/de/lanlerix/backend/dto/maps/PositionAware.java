/*
 * Declares one accessor that returns an object's Position.
 */
package de.lanlerix.backend.dto.maps;

public interface PositionAware {

	Position getLoc();

}
