package com.ibm.pulsar.trace;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <p>NLS bundle of message formats by key. A subclass lists its key and pattern pairs in
 * getContents() and has a public no-arg constructor, so Tracer can load it by class name.
 * 
 */
public abstract class ResourceBundle {

  private final String _name;
  private Map<String, String> _patterns;

  protected ResourceBundle() {
    _name = getClass().getName();
  }

  protected ResourceBundle(String name) {
    _name = name;
  }

  /**
   * Pairs of { key, MessageFormat pattern }.
   */
  protected abstract String[][] getContents();

  /**
   * A new MessageFormat for the key, or null for an unknown key. A new one is made each time,
   * since a MessageFormat must not be shared between threads.
   */
  public MessageFormat getMessageFormat(String key) {
    synchronized (this) {
      if (_patterns == null) {
        _patterns = new HashMap<String, String>();
        for (String[] pair : getContents()) {
          _patterns.put(pair[0], pair[1]);
        }
      }
    }
    String pattern = _patterns.get(key);
    return pattern == null ? null : new MessageFormat(pattern);
  }

  public String getName() {
    return _name;
  }
}
