/*
 * Declares static native entry points that hand engine creation, lifecycle steps, per-frame
 * updates, and window, touch, key and surface-size events to the native side.
 */
package com.eltanix.bf_core.jni;

/**
 * Native definitions for interfacing to C++
 */
public class NativeBridge {
  public static native void nativeCreate(int realWidth, int realHeight);
  public static native void nativeStart();
  public static native void nativeResume();
  public static native void nativeUpdate();
  public static native void nativeSuspend();
  public static native void nativeOnWindowEvent(boolean hasFocus);
  /**
   * Each call carries a single pointer's id, position and timestamp, so a multi-touch event
   * reaches native code as several calls.
   */
  public static native void nativeOnTouchEvent(int eventType, int pointerID, float x, float y, long timestamp);
  public static native void nativeOnKeyEvent(int key, int event, long timestamp);
  public static native void nativeSurfaceChanged(int width, int height);
}
