/*
 * Holds one public constant, a permission name string, inside a nested permission class.
 */
package com.fensaria.shoppinglist;

final public class Manifest {
  public Manifest() {}
  final public static class permission {
    final public static String C2D_MESSAGE = "com.fensaria.shoppinglist.permission.C2D_MESSAGE";
    public permission() {}
  }
}
