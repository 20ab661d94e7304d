// Stand-in for com.google.android.gms.cast.framework.Session (served, but its constructor loads its implementation from
// Google Play services, which this host lacks; see CastContext.java): the base of the CastSession stand-in. Called
// members only.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
