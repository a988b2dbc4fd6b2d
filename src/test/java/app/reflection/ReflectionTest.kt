@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.reflection

import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.internal.KCallableImpl
import kotlin.reflect.jvm.internal.KDeclarationContainerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One read-only property, one mutable property and one function, so each kind of callable the
 * factory builds is covered.
 */
class Sample(val fixed: Int) {
    var count = 0

    fun twice(x: Int) = 2 * x
}

@RunWith(RobolectricTestRunner::class)
class ReflectionTest {

    @Test
    fun factoryBuildsCallablesThatReachTheMembers() {
        val factory = CreateKCallableVisitor(Sample::class as KDeclarationContainerImpl)
        // Finds the member by name and has the factory build a new callable from its descriptor.
        fun build(name: String) =
            (Sample::class.members.single { it.name == name } as KCallableImpl<*>).descriptor.accept(factory, Unit)
        val sample = Sample(3)

        (build("count") as KMutableProperty1<Sample, Int>).set(sample, 5)
        assertEquals(5, sample.count)
        val fixed = build("fixed")
        // A val must come back as a read-only property, not a mutable one.
        assertFalse(fixed is KMutableProperty<*>)
        assertEquals(3, (fixed as KProperty1<Sample, Int>).get(sample))
        assertEquals(8, (build("twice") as KFunction<*>).call(sample, 4))
    }

    @Test
    fun modulesAreCachedPerClassLoaderAndLocalContainersRefuse() {
        val module = Sample::class.java.getOrCreateModule()
        // The test and sample classes share one class loader, so they share one module. String is
        // loaded by another loader and gets its own module.
        assertSame(module, ReflectionTest::class.java.getOrCreateModule())
        assertNotSame(module, String::class.java.getOrCreateModule())

        // A local container has no property at any index, and listing its members throws.
        assertNull(LocalDeclarationContainer.getLocalProperty(0))
        assertThrows(UnsupportedReflectionError::class.java) { LocalDeclarationContainer.members }
    }
}
