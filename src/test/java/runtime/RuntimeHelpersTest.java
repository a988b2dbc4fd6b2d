/*
 * Checks runtime helpers of this package by their results: how CollectionToArray fills arrays from
 * collections, and how a package reference, a type parameter reference and a LambdaBase subclass
 * render and compare.
 */
package runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import kotlin.jvm.KotlinReflectionNotSupportedError;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KVariance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeHelpersTest {

    /** Written in Java: a Kotlin subclass carries class metadata, which lambda rendering cannot read. */
    static final class Length extends LambdaBase<Integer> implements Function1<String, Integer> {
        Length() {
            super(1);
        }

        @Override
        public Integer invoke(String s) {
            return s.length();
        }
    }

    @Test
    public void toArrayFollowsTheIteratorAndReusesLargeArrays() {
        assertArrayEquals(new Object[] {1, 2, 3}, CollectionToArray.toArray(Arrays.asList(1, 2, 3)));
        // Empty collections of different kinds give the very same array instance.
        assertSame(CollectionToArray.toArray(Collections.emptyList()), CollectionToArray.toArray(Collections.emptySet()));
        // size() reports 1 while the iterator yields three elements; all three appear in the
        // result, which shows that toArray goes by the iterator rather than by size().
        AbstractCollection<Integer> understated = new AbstractCollection<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                return Arrays.asList(1, 2, 3).iterator();
            }

            @Override
            public int size() {
                return 1;
            }
        };
        assertArrayEquals(new Object[] {1, 2, 3}, CollectionToArray.toArray(understated));

        Object[] target = {"x", "x", "x", "x"};
        assertSame(target, CollectionToArray.toArray(Arrays.asList("a", "b"), target));
        // The 4-slot target takes "a" and "b", gets null at index 2 right after them, and keeps
        // "x" at index 3.
        assertArrayEquals(new Object[] {"a", "b", null, "x"}, target);
        // A 1-slot String array is too small for two elements, so a new array with the same
        // component type comes back.
        assertEquals(String.class, CollectionToArray.toArray(Arrays.asList("a", "b"), new String[1]).getClass().getComponentType());
    }

    @Test
    public void referencesAndLambdasDescribeThemselves() {
        PackageReference reference = new PackageReference(String.class, "one");
        // Equality ignores the second constructor argument: "one" and "other" compare equal.
        assertEquals(reference, new PackageReference(String.class, "other"));
        assertEquals("class java.lang.String (Kotlin reflection is not available)", reference.toString());
        assertThrows(KotlinReflectionNotSupportedError.class, reference::getMembers);

        TypeParameterReference parameter = new TypeParameterReference("T", KVariance.OUT, false, Collections.emptyList());
        // KVariance.OUT renders as an out prefix before the name.
        assertEquals("out T", TypeParameterReference.Companion.render(parameter));

        assertEquals("Function1<java.lang.String, java.lang.Integer>", new Length().toString());
    }
}
