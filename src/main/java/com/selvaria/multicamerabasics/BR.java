/*
 * Integer ids that choose which bindable variable setVariable assigns.
 */
package com.selvaria.multicamerabasics;

public class BR {
  public static final int _all = 0;

  public static final int model = 1;

  public static final int preview_mode = 2;
}
