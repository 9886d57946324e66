/*
 * Picks an EGL config for a GLSurfaceView in two steps. First, eglChooseConfig keeps only the
 * configs that meet the minimum sizes and the renderable type. Then each remaining config is
 * scored by how far its red, green, blue, alpha and depth sizes lie from the preferred ones. The
 * setters only replace the stored pairs, so they take effect only if called before the view asks
 * for a config.
 */
package com.eltanix.bf_core.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the EGL config that meets every minimum size and lies nearest the preferred sizes.
 * Each size pair is (minimum, preferred); 0,0 asks for none of that buffer.
 */
public class BFSEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

  /**
   * EGL attribute value for configs that can render OpenGL ES 2.
   */
  private static final int EGL_OPENGL_ES2_BIT = 4;

  /**
   * Each pair is {minimum, preferred}: index 0 goes into the EGL query and index 1 into the
   * scoring.
   */
  private int[] m_red = {0, 0};
  private int[] m_green = {0, 0};
  private int[] m_blue = {0, 0};
  private int[] m_alpha = {0, 0};
  private int[] m_depth = {0, 0};
  /**
   * Level 2 selects the ES 2 renderable bit; any other level asks for bit value 1.
   */
  private int m_contextLevel = 1;

  public void setRedSize(int min, int preferred) { m_red = new int[] {min, preferred}; }
  public void setGreenSize(int min, int preferred) { m_green = new int[] {min, preferred}; }
  public void setBlueSize(int min, int preferred) { m_blue = new int[] {min, preferred}; }
  public void setAlphaSize(int min, int preferred) { m_alpha = new int[] {min, preferred}; }
  public void setDepthSize(int min, int preferred) { m_depth = new int[] {min, preferred}; }
  public void setContextLevel(int level) { m_contextLevel = level; }

  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    int[] attribs = {
        EGL10.EGL_RED_SIZE, m_red[0],
        EGL10.EGL_GREEN_SIZE, m_green[0],
        EGL10.EGL_BLUE_SIZE, m_blue[0],
        EGL10.EGL_ALPHA_SIZE, m_alpha[0],
        EGL10.EGL_DEPTH_SIZE, m_depth[0],
        EGL10.EGL_RENDERABLE_TYPE, m_contextLevel == 2 ? EGL_OPENGL_ES2_BIT : 1,
        EGL10.EGL_NONE
    };

    int[] count = new int[1];
    // With a null array this call only sets count to the number of matches, which then sizes the
    // array filled by the second call.
    egl.eglChooseConfig(display, attribs, null, 0, count);
    if (count[0] <= 0) {
      throw new IllegalArgumentException("BFSEGLConfigChooser: no EGL config matches the minimum sizes");
    }

    EGLConfig[] configs = new EGLConfig[count[0]];
    egl.eglChooseConfig(display, attribs, configs, count[0], count);

    EGLConfig best = null;
    int bestDistance = Integer.MAX_VALUE;
    // For example, with preferred sizes 8,8,8,0 and depth 16, a config with 8,8,8,8 and depth 24
    // scores 0+0+0+8+8 = 16. Only a strictly smaller sum replaces best, so on a tie the config EGL
    // listed first is kept.
    for (EGLConfig config : configs) {
      int distance = distance(egl, display, config, EGL10.EGL_RED_SIZE, m_red)
          + distance(egl, display, config, EGL10.EGL_GREEN_SIZE, m_green)
          + distance(egl, display, config, EGL10.EGL_BLUE_SIZE, m_blue)
          + distance(egl, display, config, EGL10.EGL_ALPHA_SIZE, m_alpha)
          + distance(egl, display, config, EGL10.EGL_DEPTH_SIZE, m_depth);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = config;
      }
    }
    return best;
  }

  private static int distance(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] size) {
    int[] value = new int[1];
    egl.eglGetConfigAttrib(display, config, attribute, value);
    // The absolute difference makes a size above the preferred one cost as much as a size the same
    // amount below it.
    return Math.abs(value[0] - size[1]);
  }
}
