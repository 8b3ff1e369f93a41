/*
 * Runnable that gives the running thread a name, built once at construction, while k runs. The old
 * name is restored in finally, even if k throws.
 */
package uh;

public abstract class b_2 implements Runnable {
    protected final String a;

    public b_2(String format, Object... args) {
        this.a = c_2.l(format, args);
    }

    @Override
    public final void run() {
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName(this.a);
        try {
            k();
        } finally {
            Thread.currentThread().setName(name);
        }
    }

    protected abstract void k();
}
