package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's base class of a native module. The modules here use none of
 * its members.
 */
public abstract class UniModule {
}
