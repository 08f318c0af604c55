/*
 * Declares queries for the device language, app version and time zone, plus copying a string to
 * the clipboard.
 */
package com.pelmelin.nativefeatures;

public interface DeviceParametersInterface {
	public String get_device_language();
	public String get_app_version();
	public String get_device_time_zone();
	public void copy_to_clipboard(String ss);
}
