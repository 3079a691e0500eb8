/*
 * Holds the app-scoped C2D_MESSAGE permission name as a string constant, nested as
 * permission.C2D_MESSAGE.
 */
package sss.com.traccar808app.activities;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "sss.com.traccar808app.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
