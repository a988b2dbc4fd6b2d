/*
 * Tests the annotation-set helpers: building a set from a list, joining two sets with plus, and
 * finding or checking annotations by fully qualified name. Each descriptor comes from the
 * annotation stub, which carries only a name and, when asked for, a type. The first test checks
 * that an empty list gives the shared empty set, that plus returns the non-empty operand
 * unchanged, and that a joined set searches its first part before its second. The second test
 * checks that findFqName takes the name from the annotation's type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.annotations

import kotlin.reflect.jvm.internal.KClassImpl
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnotationsTest {

    /**
     * getType uses type!!, so calling it on a stub built without a type throws a
     * NullPointerException; pass a type only where the name has to come from it.
     */
    private fun annotation(name: String, type: KotlinType? = null) = object : AnnotationDescriptor {
        override fun getType() = type!!
        override fun getAllValueArguments() = emptyMap<Name, ConstantValue<*>>()
        override fun getFqName() = FqName(name)
        override fun getSource() = SourceElement.NO_SOURCE
    }

    @Test
    fun looksUpAnnotationsByNameAcrossSets() {
        val a = annotation("x.A")
        val b = annotation("x.B")
        val firstA = annotation("x.A")
        val first = Annotations.COMPANION.create(listOf(firstA))
        val second = Annotations.COMPANION.create(listOf(a, b))
        val empty = Annotations.COMPANION.create(emptyList<AnnotationDescriptor>())

        assertSame(Annotations.COMPANION.empty, empty)
        assertFalse(empty.hasAnnotation(FqName("x.A")))
        assertSame(second, AnnotationsKt.plus(empty, second))
        assertSame(first, AnnotationsKt.plus(first, empty))

        // Both parts hold an annotation named x.A, so this result also shows which part is
        // searched first.
        val both = AnnotationsKt.plus(first, second)
        assertTrue(both is CompositeAnnotations)
        // Both first and second contain an x.A, and the one from first is returned, so lookups go
        // through the parts in order.
        assertSame(firstA, both.findAnnotation(FqName("x.A")))
        assertSame(b, both.findAnnotation(FqName("x.B")))
        assertNull(both.findAnnotation(FqName("x.C")))
        assertTrue(both.hasAnnotation(FqName("x.B")))
        assertFalse(both.hasAnnotation(FqName("x.C")))
        // toList yields the first part's annotations, then the second's, in their list order, and
        // keeps the duplicate name.
        assertEquals(listOf(firstA, a, b), both.toList())
        assertFalse(both.isEmpty)
        // A composite is empty only when both of its parts are, as here.
        assertTrue(CompositeAnnotations(empty, empty).isEmpty)
    }

    @Test
    fun findFqNameNamesTheClassOfTheAnnotationType() {
        val type = (String::class as KClassImpl<*>).descriptor.defaultType
        // The stub's own name is x.A, yet kotlin.String is expected, so the result comes from the
        // class of the annotation's type and not from getFqName.
        assertEquals(FqName("kotlin.String"), AnnotationDescriptor.Companion.findFqName(annotation("x.A", type)))
    }
}
