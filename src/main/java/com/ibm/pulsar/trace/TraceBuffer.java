/*
 * Collects a trace message and an insertion-ordered map of named properties, and renders them into
 * one line only when toString or invoke is called. Factory methods pick an event type. Entry,
 * exit, event and debug buffers need a TraceComponent and get a header built from it. A property
 * list has no header and is meant to be nested in, or merged into, other buffers. Every
 * addProperty overload funnels into the three-argument object form, which applies the optional
 * prefix and resolves duplicate keys; invoke renders the line with a marker for its type and hands
 * it to the matching Tracer method.
 */
package com.ibm.pulsar.trace;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * <p>Builds a trace line from a message and a list of properties. The line is only
 * rendered when the buffer is invoked or converted to a string.
 * 
 */
public class TraceBuffer implements Traceable {
  
  /**
   * Starting capacity for a rendered line; toTraceLine adds 30 characters per property, and this
   * only sizes the buffer, never limits it.
   */
  private static final int INITIAL_BUF_SIZE      = 240;
  private static final char PREFIX_SEP           = '.';
  private static final String PREFIX_END         = ": ";
  private static final char SEP                  = ' ';
  private static final String PROPERTY_START     = " {"; // <-- Note space sep
  private static final char PROPERTY_RELATION    = '=';
  private static final String PROPERTY_END       = "} "; // <-- Note space sep
  private static final String PROPERTY_SEP       = ", ";
  private static final int PROPERTY_SEP_LENGTH   = PROPERTY_SEP.length();
  private static final String NULL_PROPERTY_KEY  = "NullPropertyKey";
  private static final String TRACE_NAME         = "TraceBuffer";
  /**
   * Private event-type codes set by the factory methods; they are not the TraceWriter level
   * numbers, and invoke maps them onto the matching Tracer calls.
   */
  private static final int PROPERTY_LIST         =-1;
  private static final int ENTRY                 = 1;
  private static final int EXIT                  = 2;
  private static final int EVENT                 = 3;
  private static final int DEBUG                 = 4;
  private final int _eventType;
  private String _traceName                      = TRACE_NAME;
  private final TraceComponent _tc;
  private final String _instanceID;
  private final String _methodName;
  private final String _description;
  /**
   * Insertion order keeps properties in the order they were added; values are kept as given and
   * turned into text only at render time.
   */
  private final LinkedHashMap<String,Object> _properties = new LinkedHashMap<String,Object>();
  
  
  /**
   * Constructor used by the factory methods within.
   * A null TraceComponent is only allowed for a property list.
   */
  protected TraceBuffer(TraceComponent tc, String instanceID, int eventType, 
      String methodName, String description) {
    // This constructor should not be public.
    _eventType = eventType;
    // writeMessage dereferences _tc for every type except PROPERTY_LIST, so a null component is
    // refused here instead of failing later during rendering.
    if (tc==null && _eventType!=PROPERTY_LIST) {
      throw new IllegalArgumentException("TraceContext must not be null unless PROPERTY_LIST");
    }
    _tc = tc;
    _instanceID = instanceID;
    _methodName = methodName;
    _description = description;
  }
  
  /**
   * Renders only the property block, e.g. " {a=[1]} ", or " { } " for an empty property list.
   */
  public String getPropertiesString() {
    StringBuffer sb = new StringBuffer();
    writeProperties(sb);
    return sb.toString();
  }

  /**
   * Unlike the rendered block, entries here carry no brackets: key "a" with value 1 gives "a=1".
   * An empty map gives a zero-length array.
   */
  public String[] getPropertiesStringArray() {
    if (_properties == null || 
        _properties.size() == 0) {
      return new String[0];
    } // else
    String[] props = new String[_properties.size()];
    int i=0;
    for (Map.Entry me:_properties.entrySet()) {
      String s = (String)me.getKey();
      props[i++] = s+PROPERTY_RELATION+me.getValue();
    }
    return props;
  }

  // Note: that we do not copy over the _methodName, _description, _traceName, or _instanceID
  public TraceBuffer mergePropertyList(TraceBuffer tb) {
    if (tb==null) {
      return this;
    } // else
    // Goes through addProperties, so merging an empty list still adds the NullPropertyKey marker
    // to this buffer.
    return addProperties(tb.getProperties());
  }

  public TraceBuffer addProperty(Traceable dt) {
    return addProperty(null, dt);
  }  

  public TraceBuffer addProperty(String prefix, Traceable dt) {
    if (dt == null) {
      return addProperty(prefix, NULL_PROPERTY_KEY, "NullDSCTraceable");
    } // else
    // Storing the buffer as its own value would make rendering call its own toString recursively,
    // so the literal "this" is stored instead.
    if (dt == this) {
      return addProperty(prefix, dt.getTraceName(), "this");
    } // else
    return addProperty(prefix, dt.getTraceName(), dt);
  }

  public TraceBuffer addProperty(String key, Object value) {
    return addProperty(null, key, value);
  }
  
  /**
   * The key becomes prefix.key when a prefix is given. On a clash, the suffix is the count of
   * existing keys that begin with the same text, so adding "k" three times yields "k", "k.1" and
   * "k.2".
   */
  public TraceBuffer addProperty(String prefix, String key, Object value) {
    String mapKey;
    if (key == null) {
      mapKey = NULL_PROPERTY_KEY;
    }
    else {
      mapKey = key;
    }
    if (prefix != null) {
      mapKey = prefix+PREFIX_SEP+mapKey;
    }
    // Duplicate keys get a numeric suffix
    if (_properties.containsKey(mapKey)) {
      int i = 0;
      for (String currKey:_properties.keySet()) {
        if (currKey.startsWith(mapKey)) {
          i++;
        }
      }
      mapKey = mapKey+PREFIX_SEP+i;
    }
    // The value is stored by reference, so changes to a mutable object made before rendering show
    // up in the line.
    _properties.put(mapKey, value);
    return this;
  }

  public TraceBuffer addProperty(String key, int value){
    return addProperty(null, key, String.valueOf(value));
  }

  public TraceBuffer addProperty(String prefix, String key, int value){
    return addProperty(prefix, key, String.valueOf(value));
  }

  public TraceBuffer addProperty(String prefix, String key, int[] value){
    return addProperty(prefix, key, intArrayToString(value));
  }

  public TraceBuffer addProperty(String key, int[] value){
    return addProperty(null, key, value);
  }

  public TraceBuffer addProperty(String key, long value){
    return addProperty(null, key, String.valueOf(value));
  }
  
  public TraceBuffer addProperty(String prefix, String key, long value){
    return addProperty(prefix, key, String.valueOf(value));
  }

  public TraceBuffer addProperty(String key, boolean value){
    return addProperty(null, key, String.valueOf(value));
  }
  
  public TraceBuffer addProperty(String prefix, String key, boolean value){
    return addProperty(prefix, key, String.valueOf(value));
  }

  public TraceBuffer addProperty(String key, double value){
    return addProperty(null, key, String.valueOf(value));
  }
  
  public TraceBuffer addProperty(String prefix, String key, double value){
    return addProperty(prefix, key, String.valueOf(value));
  }

  public TraceBuffer addProperty(String key, Object[] objectArray) {
    return addProperty(null, key, objectArray);
  }
  
  public TraceBuffer addProperty(String prefix, String key, Object[] objectArray) {
    return addProperty(prefix, key, objectArrayToString(objectArray));
  }

  public TraceBuffer addProperty(Throwable aThrowable) {
    return addProperty(null, aThrowable);
  }
  
  public TraceBuffer addProperty(String prefix, Throwable aThrowable) {
    if (aThrowable != null) {
      // Keyed by the exception's class name, so two throwables of the same class get numeric
      // suffixes.
      return addProperty(prefix, aThrowable.getClass().getName(), throwableToString(aThrowable));
    }// else
    return addProperty(prefix, NULL_PROPERTY_KEY, "NullThrowable");
  }
  
  public TraceBuffer addProperties(Map properties) {
    return addProperties(null, properties);
  }

  /**
   * Map entries are added without the prefix; the prefix applies only to the marker added when the
   * map is null or empty. A key that is not a String fails the cast.
   */
  private TraceBuffer addProperties(String prefix, Map properties) {
    if (properties != null && properties.size() > 0) {
      for (Iterator it=properties.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry me = (Map.Entry)it.next();
        addProperty(null, (String)me.getKey(), me.getValue());
      }
    } else {
      addProperty(prefix, NULL_PROPERTY_KEY, "NullPropertiesMap");
    }
    return this;
  }

  /**
   * Renders the message and the properties as a trace line.
   */
  public String toString() {
    return toTraceLine(null);
  }

  private String toTraceLine(String prefix) {
    StringBuffer sb = new StringBuffer(INITIAL_BUF_SIZE + _properties.size()*30);
    if (prefix != null) {
      sb.append(prefix);
    }
    // Header first, then properties; a property list writes no header, so its line is just the
    // property block.
    writeMessage(sb);
    writeProperties(sb);
    return sb.toString();
  }
  
  /**
   * Header example: trace prefix "P", short class "Foo", method "run", instance "i1" and
   * description "go" give P.Foo.run: i1:  "go". An empty method name or instance ID drops that
   * part, and a description of a single space is left out.
   */
  private StringBuffer writeMessage(StringBuffer sb) {
    switch (_eventType) {
      case PROPERTY_LIST:
        return sb;
      default:
        sb.append(_tc.getTracePrefix()).append(PREFIX_SEP);
        sb.append(_tc.getShortClassName());
        if (_methodName != null && _methodName.length() > 0) {
          sb.append(PREFIX_SEP).append(_methodName);
        }
        sb.append(PREFIX_END);
        if (_instanceID != null && !_instanceID.equals("")) {
          sb.append(_instanceID).append(PREFIX_END);
        }
        if (_description != null && _description.length() != 0 && !" ".equals(_description)) {
          sb.append(SEP).append('\"').append(_description).append('\"');
        }
        return sb;
    }
  }

  private StringBuffer writeProperties(StringBuffer sb) {
    if (_properties.size() == 0) {
      // Only a property list shows an empty " { } " block; other types with no properties end
      // right after the header.
      if (_eventType == PROPERTY_LIST) {
        sb.append(PROPERTY_START).append(SEP).append(PROPERTY_END);
      }
      return sb;
    } // else
    sb.append(PROPERTY_START);
    for (Iterator it=_properties.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry me = (Map.Entry)it.next();
      sb.append(me.getKey());
      sb.append(PROPERTY_RELATION);
      sb.append('[').append(me.getValue()).append(']');
      sb.append(PROPERTY_SEP);
    }
    // Replace the trailing separator with the closing brace
    sb.replace(sb.length()-PROPERTY_SEP_LENGTH, sb.length(), PROPERTY_END);
    return sb;
  }

  public void invoke() {
    invoke(_eventType);
  }
  
  /**
   * The marker opens the line so the type shows in the output. PROPERTY_LIST matches no case, so
   * invoking a property list writes nothing.
   */
  private void invoke(int eventType) {
    switch(eventType) {
      case ENTRY:
        Tracer.entry(_tc, toTraceLine(" > "));
        break;
      case EXIT:
        Tracer.exit(_tc, toTraceLine(" < "));
        break;
      case EVENT:
        Tracer.event(_tc, toTraceLine(" e "));
        break;
      case DEBUG:
        Tracer.debug(_tc, toTraceLine(" d "));
        break;
    }
  }
  
//*******Convenience Static Trace Factories*******/
  public static final boolean isEventEnabled(TraceComponent tc) {
    return tc.isEventEnabled();
  }
  
  public static final boolean isDebugEnabled(TraceComponent tc) {
    return tc.isDebugEnabled();
  }
  
  public static final boolean isEntryEnabled(TraceComponent tc) {
    return tc.isEntryEnabled();
  }
  
  public static final boolean isExitEnabled(TraceComponent tc) {
    // Exit shares the entry setting
    return tc.isEntryEnabled();
  }
  
  public static TraceBuffer propertyList() {
    return propertyList(null);
  }
  
  public static TraceBuffer propertyList(String traceName) {
    // The only path that creates a buffer with a null component, which the constructor allows for
    // this type alone.
    TraceBuffer tb = new TraceBuffer(null, null, PROPERTY_LIST, null, null);
    tb.setTraceName(traceName);
    return tb;
  }

  public static TraceBuffer event(TraceComponent tc, String instanceID, String methodName, 
      String description) {
    return new TraceBuffer(tc, instanceID, EVENT, methodName, description);
  }
  
  public static TraceBuffer debug(TraceComponent tc, String instanceID, String methodName, 
      String description) {
    return new TraceBuffer(tc, instanceID, DEBUG, methodName, description);
  }
  
  public static TraceBuffer entry(TraceComponent tc, String instanceID, String methodName, 
      String description) {
    return new TraceBuffer(tc, instanceID, ENTRY, methodName, description);
  }

  public static TraceBuffer exit(TraceComponent tc, String instanceID, String methodName, 
      String description) {
    return new TraceBuffer(tc, instanceID, EXIT, methodName, description);
  }

  public String getTraceName() {
    return _traceName;
  }

  private void setTraceName(String newName) {
    // A null name falls back to "TraceBuffer", so getTraceName never returns null.
    _traceName = (newName==null?TRACE_NAME:newName);
  }

  public TraceComponent getTraceComponent() {
    return _tc;
  }
  
  public String getDescription() {
    return _description;
  }
  
  public String getMethodName() {
    return _methodName;
  }
    
  /**
   * Returns the live map rather than a copy, so callers that change it change what this buffer
   * renders.
   */
  public LinkedHashMap getProperties() {
    return _properties;
  }

//********************************STATIC Methods********************************//
  public static String objectArrayToString(Object[] arr) {
    // A null array renders as the text "null"; otherwise {a, b} gives "[ a b ]", with a space
    // after each element.
    if (arr == null) {
      return "null";
    } // else
    StringBuffer sb = new StringBuffer();
    sb.append("[ ");
    for (int i=0; i<arr.length; i++) {
      sb.append(arr[i]).append(SEP);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String versionToString(byte[] version) {
    return versionToString(version, 0);
  }

  public static String versionToString(byte[] version, int offset) {
    StringBuffer sb = new StringBuffer();
    offset += 3; // the byte at offset+3 is written first
    sb.append(version[offset--]).append(".");
    sb.append(version[offset--]).append(".");
    sb.append(version[offset--]).append(".");
    sb.append(version[offset]);
    return sb.toString();
  }

  public static String versionToString(int version) {
    // Most significant byte first
    StringBuffer sb = new StringBuffer();
    sb.append(((version&0xff000000)>>>24)).append(".");
    sb.append(((version&0x00ff0000)>>>16)).append(".");
    sb.append(((version&0x0000ff00)>>>8)).append(".");
    sb.append(((version&0x000000ff))); // Do not shift at all.
    return sb.toString();
  }
    
  public static String boolArrayToString(boolean[] arr) {
    if (arr == null) {
      return "null";
    } // else
    StringBuffer sb = new StringBuffer();
    sb.append("[ ");
    for (int i=0; i<arr.length; i++) {
      sb.append(arr[i]).append(SEP);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String intArrayToString(int[] arr) {
    if (arr == null) {
      return "null";
    } // else
    StringBuffer sb = new StringBuffer();
    sb.append("[ ");
    for (int i=0; i<arr.length; i++) {
      sb.append(arr[i]).append(SEP);
    }
    sb.append(']');
    return sb.toString();
  }
  
  public static String byteArrayToString(byte[] arr) {
    if (arr == null) {
      return "null";
    } // else
    StringBuffer sb = new StringBuffer();
    sb.append("[ ");
    for (int i=0; i<arr.length; i++) {
      sb.append(arr[i]).append(SEP);
    }
    sb.append(']');
    return sb.toString();
  }

  /**
   * Puts class:message and then every stack frame inside brackets on one line; a null throwable
   * throws NullPointerException.
   */
  public static String throwableToString(Throwable t){
    StringBuffer sb = new StringBuffer(1024);
    sb.append(t.getClass().getName()).append(':').append(t.getMessage()).append(" [ ");
    StackTraceElement[] ste = t.getStackTrace();
    for (int i=0; i<ste.length; i++) {
      sb.append(ste[i]).append(SEP);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String getStackTraceAsString(){
    // The trace of the new Throwable starts in this method, so this frame is the first one
    // written.
    StackTraceElement[] ste = new Throwable().getStackTrace();
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<ste.length; i++) {
      sb.append(ste[i]).append(SEP);
    }
    return sb.toString();
  }

  // Internal warnings and infos are always enabled
  public static boolean isInternalWarningEnabled(TraceComponent tc) {
    return true;
  }
  
  public static TraceBuffer internalWarning(TraceComponent tc, String methodName, 
      String msg, Throwable error) {
    // The error is added with "Warning" as its prefix, so its key reads Warning.<exception class>.
    // The rendered block is appended to "method:msg" before the line is logged under the fixed key
    // SR0001W.
    TraceBuffer tbW = TraceBuffer.propertyList();
    if (error != null) {
      tbW.addProperty("Warning", error);
    }
    String wMsg = methodName + ":" + msg;
    if (tbW.getProperties().size() > 0) {
      wMsg = wMsg + ' ' + tbW.toString();
    }
    // The buffer is returned after logging, so properties added to it afterwards do not appear in
    // this warning.
    Tracer.warning(tc, "SR0001W", wMsg);
    return tbW;
  }
  
  public static boolean isInternalInfoEnabled(TraceComponent tc) {
    return true;
  }
  
  public static TraceBuffer internalInfo(TraceComponent tc, String methodName, String msg) {
    // A freshly created list is empty at this point, so the message logged under SR0001I is just
    // "method:msg".
    TraceBuffer tbI = TraceBuffer.propertyList();
    String iMsg = methodName + ":" + msg;
    if (tbI.getProperties().size() > 0) {
      iMsg = iMsg + ' ' + tbI.toString();
    }    
    Tracer.info(tc, "SR0001I", iMsg);
    return tbI;
  }
}
