/*
 * Pairs an integer billing result code with a readable message. The constructor looks up the
 * code's description in a slash-separated table and either uses it alone or appends it to the
 * caller's message. isSuccess is true only for code 0, and isFailure is its negation.
 */
package com.eltanix.bf_google_iap;

/**
 * Internal Billing response.
 **/

class Response {

	// Billing response codes
	public static final int IAP_RESPONSE_CODE_OK = 0;
	/**
	 * Code 2 has no constant, but the description table keeps an "Unknown" entry at index 2 so
	 * that every later code still lines up with its array index.
	 */
	public static final int IAP_RESPONSE_CODE_USER_CANCELED = 1;
	public static final int IAP_RESPONSE_CODE_BILLING_UNAVAILABLE = 3;
	public static final int IAP_RESPONSE_CODE_ITEM_UNAVAILABLE = 4;
	public static final int IAP_RESPONSE_CODE_DEVELOPER_ERROR = 5;
	public static final int IAP_RESPONSE_CODE_ERROR = 6;
	public static final int IAP_RESPONSE_CODE_ITEM_ALREADY_OWNED = 7;
	public static final int IAP_RESPONSE_CODE_NOT_OWNED = 8;
	public static final int IAP_RESPONSE_CODE_SUBSCRIPTIONS_NOT_SUPPORTED = 9;
    public static final int IAP_RESPONSE_CODE_REMOTE_EXCEPTION = 10;
    public static final int IAP_RESPONSE_CODE_REQUEST_IN_FLIGHT = 11;
    public static final int IAP_RESPONSE_CODE_BILLING_SERVICE_NOT_AVAILABLE = 12;
	public static final int IAP_RESPONSE_CODE_MAIN_ACTIVITY_NULL = 13;
	public static final int IAP_RESPONSE_CODE_SEND_INTENT_EXCEPTION = 14;
	public static final int IAP_RESPONSE_CODE_INVALID_BUNDLE_RESPONSE_CODE = 15;
	public static final int IAP_RESPONSE_CODE_INIT_NOT_REQUESTED = 16;
	public static final int IAP_RESPONSE_CODE_BAD_RESPONSE = 17;
	public static final int IAP_RESPONSE_CODE_NULL_DATA_RESPONSE_FOR_PURCHASE=18;
	public static final int IAP_RESPONSE_CODE_JSON_EXCEPTION_PARSING_PURCHASE_DATA=19;
	public static final int IAP_RESPONSE_CODE_PURCHASE_VERIFICATION_FAILED=20;
	public static final int IAP_RESPONSE_CODE_INVALID_CONSUMPTION=21;
	public static final int IAP_RESPONSE_CODE_MISSING_PURCHASE_TOKEN=22;
	public static final int IAP_RESPONSE_CODE_CANNOT_RETREIVE_APPLICATION=23;

	private int m_response;
	private String m_message;

	public Response(int response, String message) {
		// This must be assigned before getResponseDesc runs below, because that method reads
		// m_response.
		m_response = response;
		// A null, empty or whitespace-only message falls back to the description alone. For
		// example, Response(1, null) gives "1:User Canceled", while Response(1, "Buy failed")
		// gives "Buy failed (response: 1:User Canceled)".
		if(message == null || message.trim().length() == 0) {
			m_message = getResponseDesc();
		}
		else {
			m_message = message + " (response: " + getResponseDesc() + ")";
		}
	}

	public int getResponse() {
		return m_response;
	}

	public String getMessage() {
		return m_message;
	}

	public boolean isSuccess() {
		return m_response == IAP_RESPONSE_CODE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + getMessage();
	}

	public String getResponseDesc() {
        // Splitting on "/" puts the entry "i:text" at index i, so entries must stay in code order
        // and no text may contain a slash. The array is rebuilt on every call.
        String[] billing_msgs = ("0:OK" + "/1:User Canceled" + "/2:Unknown" + "/3:Billing Unavailable" +
                "/4:Item unavailable" + "/5:Devloper Error"+ "/6:Unknown error" +
                "/7:Item Already Owned" + "/8:Item Not Owned" + "/9:Subscriptions not supported" +
                "/10:Remote Exception" +
                "/11:Request in flight" +"/12:Billing service not available" +
				"/13:Main activity null"+"/14:Send intent exception"+
				"/15:Invalid bundle resposne code"+
				"/16:Initialization not requested"+
				"/17:Bad response"+
				"/18:Null data from purchase response"+
				"/19:Json exception parsing purchase data"+
				"/20:Purchase verification failed"+
				"/21:Invalid consumption"+
				"/22:Missing purchase token" +
				"/23:Cannot retrieve applicaiton from runtime store.").split("/");
	
		// Negative codes and codes past the last entry get a generated text instead. For example,
		// 42 gives "42:Unknown".
		return (m_response >= 0 && m_response < billing_msgs.length) ? billing_msgs[m_response] : String.valueOf(m_response) + ":Unknown";
	}
}
