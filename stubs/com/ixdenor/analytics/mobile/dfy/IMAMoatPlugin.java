// Stand-in for the Moat IMA plugin (the app uses it under this package; not served): carries the
// partner code of the trackers it makes.
package com.ixdenor.analytics.mobile.dfy;

public class IMAMoatPlugin {
	final String partnerCode;

	public IMAMoatPlugin(String partnerCode) {
		this.partnerCode = partnerCode;
		MoatUtils.partnerCode = partnerCode;
	}
}
