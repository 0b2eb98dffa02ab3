/*
 * Type matcher that accepts every message, whatever its type.
 */
package aim.io.netty.util.internal;

public final class NoOpTypeParameterMatcher extends TypeParameterMatcher{
    @Override
    public boolean match(Object msg) {
        return true;
    }
}
