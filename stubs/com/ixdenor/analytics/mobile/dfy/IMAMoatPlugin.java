// Stand-in for the Moat IMA plugin (the app uses it under this package; not served): sets the
// partner code the trackers report.
package com.ixdenor.analytics.mobile.dfy;

public class IMAMoatPlugin {
	public IMAMoatPlugin(String partnerCode) {
		MoatUtils.partnerCode = partnerCode;
	}
}
