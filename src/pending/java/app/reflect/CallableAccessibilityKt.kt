/*
 * Reports whether every Java reflection object behind a Kotlin callable is accessible. It branches
 * on the callable's kind and uses the javaField, javaGetter, javaSetter, javaMethod and
 * javaConstructor extensions from this package.
 */
package app.reflect

import kotlin.reflect.KCallable
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.asKCallableImpl
import java.lang.reflect.AccessibleObject

/**
 * 返回可调用项对应的所有 Java 反射对象（字段、方法、构造器）是否都可访问
 */
fun KCallable<*>.isAccessible(): Boolean = when (this) {
	is KMutableProperty<*> -> {
		javaField?.isAccessible ?: true &&
				javaGetter?.isAccessible ?: true &&
				javaSetter?.isAccessible ?: true
	}
	is KProperty<*> -> {
		// Only read-only properties reach this branch, because mutable ones match the branch above
		// first.
		javaField?.isAccessible ?: true &&
				javaGetter?.isAccessible ?: true
	}
	is KProperty.Getter<*> -> {
		property.javaField?.isAccessible ?: true &&
				javaMethod?.isAccessible ?: true
	}
	is KMutableProperty.Setter<*> -> {
		property.javaField?.isAccessible ?: true &&
				javaMethod?.isAccessible ?: true
	}
	is KFunction<*> -> {
		//反射空安全
		val method = javaMethod
		// lazy delays these lookups until the && chain reaches them, so they run only when the
		// earlier checks are true.
		val defaultMember by lazy { asKCallableImpl()?.defaultCaller?.member }
		val ctor by lazy { javaConstructor }
		method?.isAccessible ?: true &&
				(defaultMember as? AccessibleObject)?.isAccessible ?: true &&
				ctor?.isAccessible ?: true
	}
	else -> throw UnsupportedOperationException(
			"Unknown callable: $this (${javaClass})"
	)
}
