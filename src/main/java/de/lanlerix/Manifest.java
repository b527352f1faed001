package de.lanlerix;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Holds the permission name, built from the application id as prefix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "de.lanlerix.permission.C2D_MESSAGE";
  }
}
