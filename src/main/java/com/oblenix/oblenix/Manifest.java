/*
 * Holds the app's C2D_MESSAGE permission name as a string constant in the nested permission class.
 */
package com.oblenix.oblenix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.oblenix.oblenix.permission.C2D_MESSAGE";
  }
}
