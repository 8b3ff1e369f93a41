package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import api.ApiRequest;
import api.ApiResponse;
import app.binder.client.LoggerProvider;
import meeting.sdk.BinderSdk;

/** The signed-in user's entity reads its profile from the engine, and sees changes made through it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrentUserTest {

    private final BinderSdk sdk = LoggerProvider.getInstance();

    private ApiResponse send(ApiRequest req) {
        AtomicReference<ApiResponse> out = new AtomicReference<>();
        sdk.sendRequest(req, (resp, id) -> out.set(resp));
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    @Test
    public void profileChangeShowsInEntityAndWrongPasswordIsRefused() {
        ApiRequest register = new ApiRequest("REGISTER");
        register.addDataItem("email", "ann@example.com");
        register.addDataItem("passcode", "Secret123");
        register.addDataItem("first_name", "Ann");
        assertTrue(send(register).isSuccess());

        ApiRequest wrong = new ApiRequest("LOGIN");
        wrong.addDataItem("type", "local_user");
        wrong.addDataItem("email", "ann@example.com");
        wrong.addDataItem("password", "nope");
        assertEquals(401, send(wrong).getErrorCode());

        ApiRequest login = new ApiRequest("LOGIN");
        login.addDataItem("type", "local_user");
        login.addDataItem("email", "ann@example.com");
        login.addDataItem("password", "Secret123");
        assertTrue(send(login).isSuccess());

        ApiRequest update = new ApiRequest("UPDATE_ME");
        update.putArg("first_name", "Anna");
        assertTrue(send(update).isSuccess());

        CurrentUser me = new CurrentUser();
        me.setObjectId(sdk.getServerUrl());
        assertEquals("Anna", me.getFirstName());
        assertEquals("ann@example.com", me.getEmail());
        assertTrue(me.isMyself());
    }
}
