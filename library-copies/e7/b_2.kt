/*
 * Declares an interface extending i7.c_2 that exposes a Java class through b().
 */
package e7

interface b_2 : i7.c_2 {
    fun b(): Class<*>
}
