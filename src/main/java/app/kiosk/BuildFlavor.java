/*
 * Names three build flavors as constants, with no fields or behavior.
 */
package app.kiosk;

public enum BuildFlavor {
    videokioskFlavor,
    videopromotionsFlavor,
    digitalsignageFlavor;

}
