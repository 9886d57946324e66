package com.eltanix.bf_core.jni;

/**
 * Wrapper for  response types from  API and other operations on  native code.
 */
public class Response {
  //======================================
  // Members
  //======================================
  
  private int m_response;
  private String m_message;
  
  //======================================
  // Methods
  //======================================
  
  /**
   * Initialises the response object.
   * @param a_inResponse  API response.
   * @param a_inMessage General response message, generally from the service.
   */
  public Response(int a_inResponse, String a_inMessage) {
    m_response = a_inResponse;
    // A null, empty or whitespace-only message falls back to the description alone.
    if((a_inMessage != null) && (a_inMessage.trim().length() != 0)) {
      // The description is appended after the service message, so a subclass description shows up
      // in both branches.
      m_message = a_inMessage + " (response: " + getResponseDescription() + ")";
    }
    else {
      m_message = getResponseDescription();
    }
  }
  
  /**
   * Initialises the response object.
   * @param a_inResponse  Response type.
   */
  public Response(int a_inResponse) {
    m_response = a_inResponse;
    // getResponseDescription is called from the constructor, so a subclass override runs before
    // the subclass fields are set.
    m_message = getResponseDescription();
  }
  
  /**
   * @return  Response type.
   */
  public final int getResponse() {
    return m_response;
  }
  
  /**
   * @return  Response message.
   */
  public final String getMessage() {
    return m_message;
  }
  
  /**
   * Checks if  response was successfully.
   * @return  True if successful, otherwise false.
   */
  public final boolean isSuccess() {
    // Zero is the only success code; any other value counts as failure.
    return (m_response == 0);
  }
  
  /**
   * @return String representation of the operation.
   */
  @Override
  public final String toString() {
    return "Response: " + getMessage();
  }
  
  /**
   * @return  Response type description.
   */
  protected String getResponseDescription() {
    // The base class returns an empty description, so the message is just the service text
    // followed by an empty "(response: )".
    return "";
  }
}
