// Stand-in for the Play services 11.x common API Api (not served): names one API that a
// GoogleApiClient is built with, and the kind of options it takes.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
	public interface ApiOptions {
		/** An API that must be given options. */
		interface HasOptions extends ApiOptions {
		}

		/** An API that is added without options. */
		interface NotRequiredOptions extends ApiOptions {
		}

		/** The options of an API that takes none. */
		final class NoOptions implements NotRequiredOptions {
			private NoOptions() {
			}
		}
	}

	private final String name;

	/** Stand-in constructor, for the stand-in APIs. */
	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
