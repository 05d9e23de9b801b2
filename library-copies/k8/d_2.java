/*
 * Holds a j8.a_2 in n and a long in m, both volatile, which g() and e() return. Every constructor
 * sets n first through the E hook, then m through the F hook, which receives the already set n,
 * and finally runs D. Subclasses can override E and F to normalise either value, and the setters G
 * and H reuse the same hooks.
 */
package k8;

import j8.f_2;

import java.io.Serializable;

import l8.u_2;

import m8.g_2;

public abstract class d_2 extends a_2 implements Serializable {

    private volatile j8.a_2 n;
    private volatile long m;

    public d_2() {
        this(j8.e_2.b(), u_2.T());
    }

    public d_2(f_2 zone) {
        this(j8.e_2.b(), u_2.U(zone));
    }

    public d_2(long instant, f_2 zone) {
        this(instant, u_2.U(zone));
    }

    public d_2(long instant, j8.a_2 chronology) {
        this.n = E(chronology);
        // F gets this.n, not the raw argument, so it sees whatever E returned.
        this.m = F(instant, this.n);
        D();
    }


    public d_2(Object instant, f_2 zone) {
        // The converter chosen for the argument by m8.d_2.a().b supplies both the j8.a_2 and the
        // long; the long call is given the normalised n.
        g_2 converter = m8.d_2.a().b(instant);
        this.n = E(converter.b(instant, zone));
        this.m = F(converter.c(instant, this.n), this.n);
        D();
    }

    public d_2(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond, j8.a_2 chronology) {
        this.n = E(chronology);
        this.m = F(this.n.l(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond), this.n);
        D();
    }

    // at the extreme instants the chronology is switched to its UTC form
    private void D() {
        // Only the two exact extremes trigger the switch; any other value leaves n as E produced
        // it.
        if (this.m == Long.MIN_VALUE || this.m == Long.MAX_VALUE) {
            this.n = this.n.J();
        }
    }

    protected j8.a_2 E(j8.a_2 chronology) {
        return j8.e_2.c(chronology);
    }

    protected long F(long instant, j8.a_2 chronology) {
        return instant;
    }

    protected void G(j8.a_2 chronology) {
        this.n = E(chronology);
    }

    protected void H(long instant) {
        this.m = F(instant, this.n);
    }

    @Override
    public long e() {
        return this.m;
    }

    @Override
    public j8.a_2 g() {
        return this.n;
    }
}
