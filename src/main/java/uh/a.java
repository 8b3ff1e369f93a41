/*
 * Abstract type whose static field a can hold one shared instance. It declares abstract operations
 * on builders, specs, sockets, pools and connections, and each subclass must implement all of
 * them.
 */
package uh;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import th.i_2;
import th.j_2;
import th.q_2;
import th.z_2;

import wh.g_2;

public abstract class a {
    /**
     * Public and mutable; it stays null until something assigns it.
     */
    public static a a;

    public abstract void a(q_2.a builder, String line);

    public abstract void b(q_2.a builder, String name, String value);

    public abstract void c(j_2 spec, SSLSocket sslSocket, boolean flag);

    public abstract int d(z_2.a builder);

    public abstract boolean e(i_2 pool, wh.c_2 connection);

    public abstract Socket f(i_2 pool, th.a address, g_2 allocation);

    public abstract wh.c_2 g(i_2 pool, th.a address, g_2 allocation);

    public abstract void h(i_2 pool, wh.c_2 connection);

    public abstract wh.d_2 i(i_2 pool);
}
