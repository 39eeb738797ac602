package com.ibm.csbx.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the objects of CSB messages, resolving only allowed classes: String, the boxed
 * primitives, the classes of com.ibm.csb and com.ibm.csbx, and the class names or package
 * prefixes (ending in '.') listed, comma separated, in the system property csb.allowedClasses.
 * An array is allowed when its element type is; primitive arrays always are.
 */
public class FilteredObjectInputStream extends ObjectInputStream {

	private static final String ALLOWED = "java.lang.String,java.lang.Number,java.lang.Integer,java.lang.Long,"
			+ "java.lang.Short,java.lang.Byte,java.lang.Double,java.lang.Float,java.lang.Boolean,"
			+ "java.lang.Character,com.ibm.csb.,com.ibm.csbx.,";

	public FilteredObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		int dims = name.lastIndexOf('[') + 1;
		if (dims > 0) // "[B" is a byte array, "[Ljava.lang.String;" a String array
			name = name.length() == dims + 1 ? "" : name.substring(dims + 1, name.length() - 1);
		boolean allowed = name.length() == 0;
		for (String entry : (ALLOWED + System.getProperty("csb.allowedClasses", "")).split(",")) {
			entry = entry.trim();
			allowed |= entry.length() > 0 && (entry.endsWith(".") ? name.startsWith(entry) : name.equals(entry));
		}
		if (!allowed)
			throw new InvalidClassException(desc.getName(), "class not allowed in CSB messages");
		return super.resolveClass(desc);
	}
}
