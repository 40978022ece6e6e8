/*
 * Declares one permission-name constant under Manifest.permission, separate from android.Manifest.
 */
package app.track.gps.gpstrackapp;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.example.transit.permission.C2D_MESSAGE";
    }
}
