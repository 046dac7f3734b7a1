/*
 * Stand-in for the analytics library: what an app tells about the device its events come from.
 */
package com.schedjoules.analytics.device;

public interface DeviceInfo
{
	public String screenSize();


	public String packageName();


	public String language();


	public String product();


	public String country();


	public String appVersion();
}
