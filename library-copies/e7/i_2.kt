/*
 * Abstract serializable f_2 base that stores an int and formats itself through n_2.d.
 */
package e7

import java.io.Serializable

abstract class i_2<R>(m: Int) : f_2<R>, Serializable {
    private val m: Int

    init {
        this.m = m
    }

    override fun toString(): String {
        return n_2.d(this)
    }
}
