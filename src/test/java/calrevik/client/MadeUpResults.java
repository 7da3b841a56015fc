package calrevik.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.Result;

/** Results made up for the tests: a backend, a sequence number and attributes, markable. */
public class MadeUpResults {

	/** A result of the backend with the sequence number and the attributes name, value, name, value... */
	public static Result result(final String backend, final int sequence, String... nameValues) {
		// LinkedHashMap keeps the attributes in the order given, so getAttributes enumerates them
		// in that order.
		final Map attributes = new LinkedHashMap();
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException. A
		// null value leaves the attribute out, and getAttribute then returns null for that name.
		for (int i = 0; i < nameValues.length; i += 2)
			if (nameValues[i + 1] != null)
				attributes.put(nameValues[i], attribute(nameValues[i], nameValues[i + 1]));
		// A one-element array, because the anonymous handler can only capture final locals yet
		// must change the mark.
		final boolean[] marked = new boolean[1];
		return (Result) Proxy.newProxyInstance(Result.class.getClassLoader(), new Class[] { Result.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String n = m.getName();
						if (n.equals("getAttribute")) return attributes.get(args[0]);
						if (n.equals("getAttributes")) return new Vector(attributes.values()).elements();
						if (n.equals("getBackendName")) return backend;
						if (n.equals("getSequenceNumber")) return Integer.valueOf(sequence);
						if (n.equals("getStatus")) return Integer.valueOf(Result.NEW);
						if (n.equals("isMarked")) return Boolean.valueOf(marked[0]);
						// Both calls go on to return null, which a void method ignores.
						if (n.equals("mark") || n.equals("unmark")) marked[0] = n.equals("mark");
						// Equality and hash go by identity, so a result equals only itself, even
						// against one built with the same arguments.
						if (n.equals("equals")) return Boolean.valueOf(proxy == args[0]);
						if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
						if (n.equals("toString")) return backend + "#" + sequence;
						// Any other method answers null; a method with a primitive return type
						// would then throw NullPointerException on unboxing.
						return null;
					}
				});
	}

	private static Attribute attribute(final String name, final String value) {
		return (Attribute) Proxy.newProxyInstance(Attribute.class.getClassLoader(), new Class[] { Attribute.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getName")) return name;
						if (m.getName().equals("getValue")) return value;
						if (m.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
						if (m.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
						// Every other call, toString included, answers "name=value".
						return name + "=" + value;
					}
				});
	}

	/** The toString of each result, in order. */
	public static String names(Enumeration e) {
		StringBuffer b = new StringBuffer();
		while (e.hasMoreElements())
			b.append(b.length() > 0 ? " " : "").append(e.nextElement());
		return b.toString();
	}
}
