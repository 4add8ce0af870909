/*
 * Casts an object to a given class, answering null rather than throwing when it is not an
 * instance, null included.
 */
package net.dalvavo.emf.common.ecore;

/**
 * Checked casts that answer null instead of failing.
 */
public final class TypeCasts {

	private TypeCasts() {
	}

	/**
	 * @return The object as the given type, or null when it is not one.
	 */
	public static <T> T asType(Class<T> type, Object object) {
		return type.isInstance(object) ? type.cast(object) : null;
	}

}
