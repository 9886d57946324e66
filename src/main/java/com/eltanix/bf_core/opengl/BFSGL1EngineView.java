package com.eltanix.bf_core.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.eltanix.bf_core.application.BFSEngine;
import com.eltanix.bf_core.debug.BFSDebug;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BFSGL1EngineView extends BFSGLEngineView {
 
  // ==================================
  // Public Methods
  // ==================================
  
  /**Constructor*/
  public BFSGL1EngineView(Context context, boolean isTranslucent, boolean hasDepthBuffer, BFSEngine engine) {
    super(context, engine);
    
     // The format must be set before the renderer starts, or the surface stays opaque.
     if(isTranslucent) {
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
      }
      
      // Custom factory so the EGL context requests client version 1 explicitly.
      setEGLContextFactory(new ContextFactory());
      
      // Choose the appropriate EGL configuration
      if(isTranslucent) {
        // Do not reduce colour depth on translucent surfaces.
        final BFSEGLConfigChooser configChooser = new BFSEGLConfigChooser();
        // Each size pair is a minimum and a preferred bit count, for example at least 4 and up to
        // 8 red bits.
        configChooser.setRedSize(4,8);
        configChooser.setGreenSize(4,8);
        configChooser.setBlueSize(4,8);
        configChooser.setAlphaSize(4,8);
        // Without a depth buffer both bounds are 0; with one, at least 16 and up to 24 bits are
        // requested.
        configChooser.setDepthSize(hasDepthBuffer ? 16 : 0, hasDepthBuffer ? 24 : 0);
        setEGLConfigChooser(configChooser);  
      }
      else {
        // Reduced colour depth should be OK for opaque surfaces.
        final BFSEGLConfigChooser configChooser = new BFSEGLConfigChooser();
        // The opaque surface aims for the 5-6-5 RGB layout and requests no alpha channel.
        configChooser.setRedSize(4,5);
        configChooser.setGreenSize(4,6);
        configChooser.setBlueSize(4,5);
        configChooser.setDepthSize(hasDepthBuffer ? 16 : 0, hasDepthBuffer ? 24 : 0);
        setEGLConfigChooser(configChooser);        
      }
      
      // Note: The call to 'set renderer' triggers the creation of the view's OpenGL context.
      //       It therefore must be the last call in the constructor.      
      setRenderer(engine);
  }
  
  // ==================================
  // Inner class: ContextFactory
  // ==================================
  private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
    
    /**
     * EGL attribute key for the client API version, passed in the eglCreateContext list.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      
      BFSDebug.i("BFSGL1EngineView: Creating OpenGL ES 1.x context");
      // Clears any stale EGL error so the check after creation reports only this call.
      checkEglError("Before eglCreateContext", egl);
      
      // Request an OpenGL ES 1.x context.
      int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};            
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            
      checkEglError("After eglCreateContext", egl);
      return context;
    }
 
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      BFSDebug.i("BFSGL1EngineView: Destroying context");
      egl.eglDestroyContext(display, context);
    }
  }
}
