/*
 * Maps Kotlin reflection objects to their Java counterparts through kotlin-reflect's internal
 * implementations. Each lookup yields null when the implementation or the underlying member is
 * missing or of another kind.
 */
package app.reflect

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Type
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.javaType as stdlibJavaType
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.asKCallableImpl
import kotlin.reflect.jvm.internal.asKPropertyImpl

/**
 * The safe cast makes this null when the caller's member is a Method rather than a Constructor;
 * javaMethod below does the reverse.
 */
val <T> KFunction<T>.javaConstructor: Constructor<T>?
	get() = asKCallableImpl()
		?.caller?.member
		as? Constructor<T>

val KProperty<*>.javaField: Field?
	get() = asKPropertyImpl()?.javaField

val KProperty<*>.javaGetter: Method?
	get() = getter.javaMethod

val KFunction<*>.javaMethod: Method?
	get() = asKCallableImpl()
		?.caller?.member
		as? Method

val KMutableProperty<*>.javaSetter: Method?
	get() = setter.javaMethod

/**
 * 返回 [this] 的 Java 反射类型：优先使用 [KTypeImpl] 中已有的类型，否则交给标准库计算
 */
@OptIn(ExperimentalStdlibApi::class)
fun KType.javaType(): Type =
	(this as? KTypeImpl)
		?.javaType
		?: stdlibJavaType
