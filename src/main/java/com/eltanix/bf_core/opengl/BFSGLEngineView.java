package com.eltanix.bf_core.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.eltanix.bf_core.application.BFSEngine;
import com.eltanix.bf_core.debug.BFSDebug;

import javax.microedition.khronos.egl.EGL10;

/**
 * This is a GLSurfaceView (a SurfaceView which can output OpenGL) that 
 * displays a BFSEngine in OpenGL.
 */
public class BFSGLEngineView extends GLSurfaceView{

  // ===================================
  // Member Variables
  // ===================================
  private BFSEngine m_engine;
  
  // ===================================
  // Public Methods
  // ===================================
  
  /**
   * Constructor. Override the standard View constructor by requiring an engine to render.
   * @param a_inContext Context to create view within
   * @param a_inEngine Engine to render to the view.
   */
  public BFSGLEngineView(Context a_inContext, BFSEngine a_inEngine) {    
    super(a_inContext);
    m_engine = a_inEngine;
  }
  
  /**
   * Get the underlying engine for the view.
   * @return Engine instance
   */
  public BFSEngine getEngine() {
    return m_engine;
  }
  
  /**
   * Handle touch events if this view has focus (i.e. user has touched it directly)
   * Engine event types: 0 = start, 1 = move, 2 = end, 3 = cancel.
   * @param a_inEvent the touch events to post
   * @return Whether the event was consumed or not.
   */
  @Override
  public boolean onTouchEvent(MotionEvent a_inEvent) {
    // The raw action is compared, so pointer-index bits stay in the value; the pointer down and up
    // cases mask them off, so any pointer index matches.
    final int action = a_inEvent.getAction();
    final int pointerCount = a_inEvent.getPointerCount();

    if(action == MotionEvent.ACTION_DOWN) {
      // Handle a single mouse/finger touch start case
      for(int i = 0; i < pointerCount; ++i) {
        // ACTION_DOWN only ever carries the first pointer, so this loop normally runs once.
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeDown, a_inEvent.getPointerId(i), a_inEvent.getX(i), a_inEvent.getY(i), a_inEvent.getEventTime());
      }
    }
    else if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
      // Handle additional finger touch start case
      final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      // Only the pointer going down is reported; the pointers already down are left alone.
      m_engine.onTouchEvent(BFSEngine.TouchEventTypeDown, a_inEvent.getPointerId(index), a_inEvent.getX(index), a_inEvent.getY(index), a_inEvent.getEventTime());
    }
    else if(action == MotionEvent.ACTION_UP) {
      // Handle a single mouse/finger touch end case
      for(int i = 0; i < pointerCount; ++i) {
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeUp, a_inEvent.getPointerId(i), a_inEvent.getX(i), a_inEvent.getY(i), a_inEvent.getEventTime());
      }
    }
    else if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
      // Handle additional finger touch end case
      final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      // Only the lifted pointer ends; the other pointers stay active.
      m_engine.onTouchEvent(BFSEngine.TouchEventTypeUp, a_inEvent.getPointerId(index), a_inEvent.getX(index), a_inEvent.getY(index), a_inEvent.getEventTime());
    }
    else if(action == MotionEvent.ACTION_MOVE) {     
      // Handle a touch movement case (can involve mutiple pointers)
      int historySize = a_inEvent.getHistorySize();
      // Batched historical samples are sent first, oldest first, so the engine sees moves in time
      // order before the current position.
      for(int h = 0; h < historySize; ++h) {
        for(int i = 0; i < pointerCount; ++i) {
          m_engine.onTouchEvent(BFSEngine.TouchEventTypeMove, a_inEvent.getPointerId(i), a_inEvent.getHistoricalX(i,h), a_inEvent.getHistoricalY(i,h), a_inEvent.getHistoricalEventTime(h));
        }
      }
      for(int i = 0; i < pointerCount; ++i) {
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeMove, a_inEvent.getPointerId(i), a_inEvent.getX(i), a_inEvent.getY(i), a_inEvent.getEventTime());
      }
    }
    else if(action == MotionEvent.ACTION_CANCEL) {
      // Handle a gesture cancel case
      for(int i = 0; i < pointerCount; ++i) {
        // Every pointer is cancelled, with type 3, at its last position.
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeCancel, a_inEvent.getPointerId(i), a_inEvent.getX(i), a_inEvent.getY(i), a_inEvent.getEventTime());
      }
    }
    else {
      // Pointer action occurred that wasn't handled
      return false;
    }
    
    // Pointer action occurred on the view, consume this if we haven't already returned.
    return true;
  }
  
  // ===================================
  // Protected Methods
  // ===================================
  
 /**
  * Universal error checking for GL callback methods.
  * @param a_inPrompt Error context (provide debug text here)
  * @param a_inEgl Egl used during function call
  */
  protected static void checkEglError(String a_inPrompt, EGL10 a_inEgl) {
      int error;
      // eglGetError returns and clears one error per call, so the loop drains every pending error.
      while ((error = a_inEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
          BFSDebug.e(String.format("BFSGLEngineView: %s: EGL error: 0x%x", a_inPrompt, error));
      }
  }
}
