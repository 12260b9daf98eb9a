/*
 * Exposes the app's custom permission name as a string constant.
 */
package es.ralbetia.opentv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "es.ralbetia.opentv.permission.C2D_MESSAGE";
    }
}
