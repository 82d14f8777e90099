package com.lanlaza.app.assetstore.tinno.china;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name ends with the application id, so it changes whenever the package name
   * changes.
   */
  public static final class permission {
    /**
     * Permission to protect GetuiService
     */
    public static final String china="getui.permission.GetuiService.com.lanlaza.app.assetstore.tinno.china";
  }
}
