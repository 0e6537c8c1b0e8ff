package app.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

/**
 * 返回 [this] 类型在 JVM 上的实际 Java 类，用于反射，
 * 换句话说，返回[this]的运行时类
 * 注意，类/接口没有泛型类型参数，
 * 表现为类似于 `java.lang.List`，而不是`java.lang.List<java.lang.String>`或`java.lang.List<T>`
 *
 * @see KType.jvmErasure
 */
val KClassifier.jvmErasure: KClass<*>
	/**
	 * Both extensions share this JVM name, but their receiver types differ, so the signatures do
	 * not clash. Example: a parameter bounded only by an interface erases to that interface; one
	 * with no bounds erases to Any.
	 */
	@JvmName("getJvmErasure")
	get() = when (this) {
		is KClass<*> -> this
		is KTypeParameter -> {
			//类型参数的擦除是第一个类上界（非接口、非注解）的擦除
			//没有这样的上界时回退到第一个上界；没有任何上界时返回 Any，即'java.lang.Object'
			val firstClassUpperBound =
					//查找满足以下条件的第一个上限
					upperBounds.firstOrNull { upperBound ->
						((upperBound as KTypeImpl).type.constructor.declarationDescriptor as? ClassDescriptor)
								?.let { descriptor ->
									descriptor.kind != ClassKind.INTERFACE &&               //不是接口
											descriptor.kind != ClassKind.ANNOTATION_CLASS   //不是注解
								} == true
					} ?: upperBounds.firstOrNull()         //回退到第一个上界，无论它是什么
			//找到上界的擦除
			firstClassUpperBound?.jvmErasure ?: Any::class
		}
		else -> throw KotlinReflectionInternalError(
				"Cannot calculate JVM erasure for type: $this"
		)
	}

/**
 * 返回 [this] 类型在 JVM 上的实际 Java 类，用于反射，
 * 换句话说，返回[this]的运行时类
 * 注意，类/接口没有泛型类型参数，
 * 表现为类似于 `java.lang.List`，而不是`java.lang.List<java.lang.String>`或`java.lang.List<T>`
 *
 * @see KClassifier.jvmErasure
 */
val KType.jvmErasure: KClass<*>
	/**
	 * A type with no classifier throws instead of erasing. Going through KClassifier.jvmErasure
	 * handles bounds that are themselves type parameters.
	 */
	@JvmName("getJvmErasure")
	get() = (classifier ?: throw KotlinReflectionInternalError(
			"Cannot calculate JVM erasure for type: $this"
	)).jvmErasure
