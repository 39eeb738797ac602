package com.ibm.pulsar.trace;

/**
 * 
 * <p>Bundle with no messages, used under the requested name when a bundle fails to load.
 * 
 */
class EmptyResourceBundle extends ResourceBundle {

  EmptyResourceBundle(String name) {
    super(name);
  }

  protected String[][] getContents() {
    return new String[0][];
  }
}
