/*
 * Extracts the search terms of constraint expressions with TermExtractor. Each Constraint passed
 * in is a dynamic proxy that hands back the expression string.
 */
package calrevik.lang;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import calrevik.data.Constraint;
import calrevik.data.TermExtractor;

/**
 * The terms of a constraint, extracted through the translator's walk.
 */
public class SafirTranslatorTest {

	/**
	 * Every method called on the proxy returns eval, so it only serves where the extractor calls
	 * methods that return a String.
	 */
	private static Constraint constraint(final String eval) {
		return (Constraint) Proxy.newProxyInstance(Constraint.class.getClassLoader(), new Class[] { Constraint.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return eval;
					}
				});
	}

	@Test
	public void termsOfAConstraint() {
		Constraint c = constraint("CONTAINS java AND \"coffee bean\" ANDNOT tea");
		// With the default constructor the terms after ANDNOT are left out; with false they are
		// kept. In the last case the repeated java appears only once.
		assertEquals(Arrays.asList("java", "\"coffee bean\""), new TermExtractor().getTerms(c));
		assertEquals(Arrays.asList("java", "\"coffee bean\"", "tea"), new TermExtractor(false).getTerms(c));
		assertEquals(Arrays.asList("java", "bean"),
				new TermExtractor().getTerms(constraint("CONTAINS java NEAR(3) bean OR java")));
	}
}
