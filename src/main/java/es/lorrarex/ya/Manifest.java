/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package es.lorrarex.ya;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "es.lorrarex.ya.permission.C2D_MESSAGE";
    }
}
