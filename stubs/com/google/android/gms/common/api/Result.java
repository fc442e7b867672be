// Stand-in for the Play services 11.x common API Result (not served): anything that carries a
// Status.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
