/*
 * Pairs a Java class with a module name. Equality and hash use only the class, and toString says
 * reflection is unavailable.
 */
package e7

class j_2(
        jClass: Class<*>,
        moduleName: String
) : b_2 {
    private val a: Class<*> = jClass
    private val b: String = moduleName

    override fun b(): Class<*> = a

    override fun equals(other: Any?): Boolean = other is j_2 && b() == other.b()
    override fun hashCode(): Int = b().hashCode()
    override fun toString(): String = "${b()} (Kotlin reflection is not available)"
}
