package aim.io.netty.util;

/**
 * Holds {@link Attribute}s.
 */
public interface AttributeMap {
	/**
	 * Get the {@link Attribute} for the given {@link AttributeKey}.
	 */
	<T> Attribute<T> attr(AttributeKey<T> key);
}
