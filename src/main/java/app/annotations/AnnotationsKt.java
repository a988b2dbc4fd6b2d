/*
 * Joins two annotation sets, returning either one unchanged when the other is empty.
 */
package app.annotations;

public final class AnnotationsKt {

    public static final Annotations plus(Annotations first, Annotations second) {

        return first.isEmpty() ? second : (second.isEmpty() ? first : new CompositeAnnotations(first, second));

    }
}
