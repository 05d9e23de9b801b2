/*
 * Abstract o_2-based class adding four int getters: each passes e() to the c method of a different
 * object reached from g(), and toString keeps the b_2 rendering.
 */
package k8;

import j8.m_2;

import org.joda.convert.ToString;

public abstract class a_2 extends b_2 implements m_2 {

    protected a_2() {
        super();
    }

    public int A() {
        return g().G().c(e());
    }

    public int C() {
        return g().L().c(e());
    }

    @Override
    @ToString
    public String toString() {
        return super.toString();
    }

    public int y() {
        return g().e().c(e());
    }

    public int z() {
        return g().y().c(e());
    }

}
