package org.renvano.gmc.connector.ignite3.metric.service;

/**
 * Pairs a short idx with a String pref.
 */
record MetricSchemaItem(short idx, String pref) {

}
