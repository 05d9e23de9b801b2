/*
 * Copies a collection into an array while tolerating a collection whose size changes during
 * iteration. a() allocates an exact-length array, except for empty input, which gets a shared
 * empty one. b() fills the caller's array when it fits, or else makes one of the same component
 * type. Both use size() only as a first guess. They grow by half again when more elements appear,
 * and trim or null-terminate when fewer do.
 */
@file:JvmName("d_2")

package e7

/**
 * Shared zero-length result, so empty input never allocates.
 */
private val a = arrayOfNulls<Any>(0)


fun Collection<*>.a(): Array<Any?> {
    val size = this.size

    if (size == 0) {
        return a
    } else {
        val iterator = this.iterator()
        if (!iterator.hasNext()) {
            return a
        } else {
            var index = 0
            var result: Array<Any?> = arrayOfNulls(size)

            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }

                    // the collection grew while iterating: enlarge the result
                    val newLen = index * 3 + 1 ushr 1
                    // Infix ushr binds looser than arithmetic, so newLen is (index*3+1)/2, and a
                    // full array of 4 grows to 6. If that overflows to a value not above index,
                    // the length jumps to Int.MAX_VALUE - 2. An array already that large throws
                    // OutOfMemoryError.
                    var newArray = arrayOfNulls<Any?>(
                            if (newLen > index)
                                newLen
                            else
                                if (index < Int.MAX_VALUE - 2)
                                    Int.MAX_VALUE - 2
                                else
                                    throw OutOfMemoryError())
                    System.arraycopy(result, 0, newArray, 0, index)
                    result = newArray
                } else if (!iterator.hasNext()) {
                    // The collection yielded fewer elements than size() reported, so the result is
                    // trimmed to exactly index elements.
                    var newArray = arrayOfNulls<Any?>(index)
                    System.arraycopy(result, 0, newArray, 0, index)
                    result = newArray
                    return result
                }
            }
        }
    }
}


@Suppress("UNCHECKED_CAST")
fun Collection<*>.b(array: Array<Any?>?): Array<Any?> {
    var result: Array<Any?> = array ?: throw NullPointerException()
    val size = this.size
    if (size == 0) {
        // For an empty collection, a null in slot 0 marks the end. A zero-length array falls
        // through to the final return unchanged.
        if (result.size > 0) {
            result[0] = null
            return result
        }
    } else {
        val iterator = this.iterator()
        if (!iterator.hasNext()) {
            if (result.size > 0) {
                result[0] = null
                return result
            }
        } else {
            var index = 0
            // reuse the given array when it is large enough, else allocate one of the same component type
            var target: Array<Any?> =
                    if (size <= result.size)
                        result
                    else
                        java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>

            while (true) {
                target[index++] = iterator.next()
                if (index >= target.size) {
                    if (!iterator.hasNext()) {
                        return target
                    }
                    // the collection grew while iterating: enlarge the result
                    val newLen = index * 3 + 1 ushr 1
                    // copyOf keeps the component type, so the grown array still matches the
                    // caller's type. It uses the same growth rule as a().
                    target = target.copyOf(
                            if (newLen > index)
                                newLen
                            else
                                if (index < Int.MAX_VALUE - 2)
                                    Int.MAX_VALUE - 2
                                else
                                    throw OutOfMemoryError())
                } else if (!iterator.hasNext()) {
                    // When the caller's array has room to spare, the slot after the last element
                    // is nulled, so 2 elements in a 5-slot array leave index 2 null. A freshly
                    // allocated array is instead trimmed to index.
                    if (target === result) {
                        result[index] = null
                        return result
                    }
                    result = target.copyOf(index)
                    return result
                }
            }
        }
    }
    return result
}
