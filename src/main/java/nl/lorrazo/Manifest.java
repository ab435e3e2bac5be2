/*
 * Holds this app's permission name for receiving cloud-to-device push messages.
 */
package nl.lorrazo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.lorrazo.permission.C2D_MESSAGE";
    }
}
