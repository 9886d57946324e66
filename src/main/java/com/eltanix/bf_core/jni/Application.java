package com.eltanix.bf_core.jni;

/**
 * Definitions for  application lifecycle methods being sent to C++
 */
public class Application {
  /**
   * Called when the application is first opened (by whatever means).
   */
  public static native void onApplicationLaunch();
  
  /**
   * Called when the URL handler has been called and the data for the URL executed
   * @param a_inData The data originally sent to the handler
   */
  public static native void onHandleUrl(String a_inData);

  /**
   * Called when the application enters the foreground, whether being resumed or launched
   */
  public static native void onApplicationEnterForeground();
  /**
   * Called when the application is sent to the background.
   */
  public static native void onApplicationExitForeground();
  
  /**
   * Called when the application is about to lose focus.
   */
  public static native void onApplicationResignActive();
  /**
   * Called when the application has focus.
   */
  public static native void onApplicationBecomeActive();
}
