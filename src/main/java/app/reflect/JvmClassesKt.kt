package app.reflect

import kotlin.reflect.KClass
import kotlin.jvm.internal.ClassBasedDeclarationContainer

/**
 * Returns the Java [Class] instance corresponding to the given class reference.
 */
public inline val <T : Any> KClass<T>.java: Class<T>
    get() = (this as ClassBasedDeclarationContainer).jClass as Class<T>

/**
 * Returns the Java [Class] instance corresponding to the given class reference,
 * with a primitive class replaced by its wrapper class (e.g. `int` by `java.lang.Integer`).
 */
public inline fun <T : Any> KClass<T>.javaObjectType(): Class<T> =
    @Suppress("UNCHECKED_CAST")
    when (val clazz = (this as ClassBasedDeclarationContainer).jClass) {
        // Primitive classes such as Int::class.java map to their boxed wrappers; any other class,
        // including the wrappers themselves, passes through unchanged.
        Boolean::class.java -> java.lang.Boolean::class.java
        Char::class.java -> Character::class.java
        Byte::class.java -> java.lang.Byte::class.java
        Short::class.java -> java.lang.Short::class.java
        Int::class.java -> Integer::class.java
        Float::class.java -> java.lang.Float::class.java
        Long::class.java -> java.lang.Long::class.java
        Double::class.java -> java.lang.Double::class.java
        // Void.TYPE is the primitive void class, mapped to java.lang.Void.
        Void.TYPE -> Void::class.java
        else -> clazz
    } as Class<T>
