/*
 * Supplies comparison, equality, hashing and conversions for an o_2 from two abstract accessors:
 * e(), a long, and g(), an object matched with h_2.a. The later, earlier and same checks (k, p, s)
 * each take a millis value. n, q and v compare against j8.e_2.b(), while m and t first turn
 * another o_2 into a long through j8.e_2.g. Conversions are built from e() and f(), where f is
 * g().m().
 */
package k8;

import j8.f_2;
import j8.i_2;
import j8.l_2;
import j8.o_2;

import java.util.Date;

import n8.h_2;

import o8.j_2;

import org.joda.convert.ToString;

public abstract class b_2 implements o_2 {
    protected b_2() {
        super();
    }

    @Override
    public int compareTo(o_2 instant) {
        if (this == instant) {
            return 0;
        }
        long otherMillis = instant.e();
        // Compared with < rather than by subtraction, so extreme values such as Long.MIN_VALUE
        // against 1 still give -1 instead of an overflowed sign.
        long thisMillis = e();
        if (thisMillis == otherMillis) {
            return 0;
        }
        return thisMillis < otherMillis ? -1 : 1;
    }

    @Override
    public boolean equals(Object readableInstant) {
        if (this == readableInstant) {
            return true;
        }
        if (!(readableInstant instanceof o_2)) {
            return false;
        }
        o_2 other = (o_2) readableInstant;
        // Both parts must match: equal e() values with g() values that h_2.a rejects still give
        // false.
        return (e() != other.e() || !h_2.a(g(), other.g())) ? false : true;
    }

    @Override
    public int hashCode() {
        // The long is folded by XOR-ing its high 32 bits into its low 32, then g()'s hash is
        // added; both parts are also compared in equals, so equal objects hash alike.
        return ((int) (e() ^ (e() >>> 32))) + g().hashCode();
    }

    public j8.b_2 i() {
        return new j8.b_2(e(), f());
    }

    public f_2 f() {
        return g().m();
    }

    @Override
    public i_2 u() {
        return new i_2(e());
    }

    public boolean k(long millis) {
        // Strictly later, so an equal value gives false; p is strictly earlier in the same way,
        // and s is the only check that accepts equality.
        return e() > millis;
    }

    public boolean n() {
        return k(j8.e_2.b());
    }

    @Override
    public boolean m(o_2 instant) {
        return p(j8.e_2.g(instant));
    }

    public boolean p(long millis) {
        return e() < millis;
    }

    public boolean q() {
        return p(j8.e_2.b());
    }

    public boolean t(o_2 instant) {
        return s(j8.e_2.g(instant));
    }

    public boolean s(long millis) {
        return e() == millis;
    }

    public boolean v() {
        return s(j8.e_2.b());
    }

    public Date w() {
        return new Date(e());
    }

    @Override
    @ToString
    public String toString() {
        return j_2.b().g(this);
    }

    public l_2 x() {
        return new l_2(e(), f());
    }
}
