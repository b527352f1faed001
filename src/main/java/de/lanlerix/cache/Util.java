package de.lanlerix.cache;

import java.util.Locale;

/**
 * The map caches keep their data in cells of 0.01 degree latitude by 0.01 degree longitude. A cell
 * key is the key part of its latitude times 100 followed by that of its longitude times 100.
 */
public final class Util {

    private Util() {
    }

    /**
     * A signed part of fixed width, e.g. 5252 gives "+05252" and -1339 gives "-01339", so two
     * parts joined never collide.
     */
    public static String createKeyPart(int coordinateTimes100) {
        return String.format(Locale.US, "%+06d", coordinateTimes100);
    }

    /**
     * Rounds up to the cell grid, e.g. 52.5123 gives 52.52.
     */
    public static double roundForRegionCeil(double degrees) {
        return Math.ceil(degrees * 100) / 100;
    }

    /**
     * Rounds down to the cell grid, e.g. 52.5123 gives 52.51.
     */
    public static double roundForRegionFloor(double degrees) {
        return Math.floor(degrees * 100) / 100;
    }
}
