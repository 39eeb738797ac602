package com.ibm.pulsar.trace;

/**
 * An object that can be added to a TraceBuffer as a property under its trace name.
 */
public interface Traceable {

  String getTraceName();
}
