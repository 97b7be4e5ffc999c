package com.umeng.community.location;

/** Stand-in for the umeng community's location provider: there is no location service here. */
public class DefaultLocationImpl {
}
