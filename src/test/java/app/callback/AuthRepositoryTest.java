package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import app.binder.client.LoggerProvider;

/** Signing in through the login interactor: a refused password reaches onError, the right one completes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthRepositoryTest {

    @Test
    public void wrongPasswordReachesOnErrorRightOneSignsIn() {
        AuthService auth = new AuthRepository();
        AtomicInteger error = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        Callback<Void> cb = new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                completed.incrementAndGet();
            }

            @Override
            public void onError(int code, String msg) {
                error.set(code);
            }
        };

        auth.linkAccount("demo@example.com", null, "wrong-password", null, null, false, null, null, cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, error.get());
        assertEquals(0, completed.get());
        assertTrue(android.text.TextUtils.isEmpty(LoggerProvider.getInstance().getUserId()));

        auth.linkAccount("demo@example.com", null, "Demo1234", null, null, false, null, null, cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.get());
        assertEquals("user-demo", LoggerProvider.getInstance().getUserId());
    }
}
