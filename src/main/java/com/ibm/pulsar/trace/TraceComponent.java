/*
 * Keeps a registry of trace sources, each tied to a class and a dotted trace prefix, with switches
 * for event, debug and entry/exit lines. Constructing a component adds it to the shared static
 * list. The two package-private setLogLevel methods walk that list under its lock and switch the
 * matching components by package or by class.
 */
package com.ibm.pulsar.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>A registered trace source: its class, component names, NLS bundle and which trace
 * lines are enabled. Event, debug and entry/exit lines start disabled.
 * 
 */
public final class TraceComponent {

  private static final List<TraceComponent> _components = new ArrayList<TraceComponent>();

  private final Class _cls;
  private final String _tracePrefix;
  private final ResourceBundle _resourceBundle;
  private volatile boolean _eventEnabled;
  private volatile boolean _debugEnabled;
  /**
   * Volatile, so the is*Enabled getters see a level change made by another thread without taking
   * the list lock.
   */
  private volatile boolean _entryEnabled;

  TraceComponent(Class cls, String componentName, String subComponentName, ResourceBundle rb) {
    _cls = cls;
    // With componentName "Example" and subComponentName "Main" the prefix is "Example.Main"; a
    // null subcomponent leaves just "Example".
    _tracePrefix = (subComponentName == null ? componentName : componentName + '.' + subComponentName);
    _resourceBundle = rb;
    synchronized (_components) {
      _components.add(this);
    }
  }

  public ResourceBundle getResourceBundle() {
    return _resourceBundle;
  }

  public String getTracePrefix() {
    return _tracePrefix;
  }

  public String getShortClassName() {
    String name = _cls.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public boolean isEventEnabled() {
    return _eventEnabled;
  }

  public boolean isDebugEnabled() {
    return _debugEnabled;
  }

  public boolean isEntryEnabled() {
    return _entryEnabled;
  }

  /**
   * Sets the levels of the components whose class is in the package.
   */
  static void setLogLevel(String packageName, boolean eventEnabled, boolean debugEnabled, boolean entryExitEnabled) {
    synchronized (_components) {
      for (TraceComponent tc : _components) {
        String name = tc._cls.getName();
        // Matches only classes directly in the package. For "com.ibm.pulsar.trace", the class
        // "com.ibm.pulsar.trace.Tracer" has its last dot at index 20, the package length, while
        // "com.ibm.pulsar.trace.example.TraceExample" has it at 28 and is skipped.
        if (name.lastIndexOf('.') == packageName.length() && name.startsWith(packageName)) {
          tc.setLevels(eventEnabled, debugEnabled, entryExitEnabled);
        }
      }
    }
  }

  /**
   * Sets the levels of the components of the class.
   */
  static void setLogLevel(Class classObject, boolean eventEnabled, boolean debugEnabled, boolean entryExitEnabled) {
    synchronized (_components) {
      for (TraceComponent tc : _components) {
        if (tc._cls == classObject) {
          tc.setLevels(eventEnabled, debugEnabled, entryExitEnabled);
        }
      }
    }
  }

  private void setLevels(boolean eventEnabled, boolean debugEnabled, boolean entryExitEnabled) {
    _eventEnabled = eventEnabled;
    _debugEnabled = debugEnabled;
    _entryEnabled = entryExitEnabled;
  }
}
