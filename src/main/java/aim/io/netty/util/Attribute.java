package aim.io.netty.util;

/**
 * A single value slot that an AttributeMap holds under one AttributeKey. getAndSet, getAndRemove
 * and compareAndSet are atomic, set just replaces the value, and remove detaches the slot from its
 * map.
 */
public interface Attribute<T> {
	/**
	 * Returns the key of this attribute.
	 */
	AttributeKey<T> key();

	/**
	 * Returns the current value
	 * 
	 * @return the current value.
	 */
	T get();

	/**
	 * Set the value. The previous value will be lost.
	 * 
	 * @param value
	 *            the value to set
	 */
	void set(T value);

	/**
	 * Atomically sets to the given value and returns the old value.
	 * 
	 * @return the old value
	 */
	T getAndSet(T value);

	/**
	 * Sets the specified value if there's no current value.
	 * 
	 * @return the previous value
	 */
	T setIfAbsent(T value);

	/**
	 * Atomically sets to {@code null} and returns the old value
	 * 
	 * @return the old value
	 */
	T getAndRemove();

	/**
	 * Atomically sets the value to the given updated value if the current value
	 * equals the expected value.
	 * 
	 * @return {@code true} if successful, or {@code false} if the current value
	 *         does not equal {@code oldValue}
	 */
	boolean compareAndSet(T oldValue, T newValue);

	/**
	 * Removes this {@link AttributeMap}'s {@link Attribute} from the
	 * {@link AttributeMap}. After this operation the {@link AttributeMap} hold
	 * no strong in-direct reference to the {@link Attribute} anymore
	 */
	void remove();
}
