/*
 * Adds nothing to c_2 beyond a protected constructor, so it stays abstract.
 */
package k8;

public abstract class e_2 extends c_2 {

    protected e_2() {
        super();
    }
}
