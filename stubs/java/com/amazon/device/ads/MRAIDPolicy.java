/* Stand-in for Amazon's ad SDK (see AdRegistration). */
package com.amazon.device.ads;

public enum MRAIDPolicy { CUSTOM }
