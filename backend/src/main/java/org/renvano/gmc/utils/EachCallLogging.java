package org.renvano.gmc.utils;

/**
 * Marker annotation for logging each call of a method.
 */
public @interface EachCallLogging {
}
