/*
 * Immutable value type wrapping a non-null encoding name, with equality and hashing based only on
 * that name.
 */
package app.event;

import java.util.Objects;

public final class Encoding {


    private final String name;

    private Encoding(String name) {
        // A null name fails here with a NullPointerException, so the equals and hashCode methods
        // can dereference name without checks.
        this.name = Objects.requireNonNull(name, "name is null");
    }


    /**
     * Builds a new instance on each call, so compare encodings with equals rather than ==.
     */
    public static Encoding fromName(String name) {
        return new Encoding(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Encoding)) {
            return false;
        }
        Encoding that = (Encoding) o;
        return this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= name.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "Encoding{"
                + "name=\"" + name + "\""
                + "}";
    }

}
