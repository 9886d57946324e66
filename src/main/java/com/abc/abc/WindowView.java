package com.abc.abc;

/**
 * The type of CheckGooglePlayServicesVersionActivity.windowView; nothing calls a member of it.
 */
public class WindowView {
}
