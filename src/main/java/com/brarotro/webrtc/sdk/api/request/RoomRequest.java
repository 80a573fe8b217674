/*
 * Holds the inputs for a room request: an access token, an Android Context, a room name and an
 * optional room call event listener. It does not extend CallRequest, so the room name takes the
 * place of a destination and the null checks live here.
 */
package com.brarotro.webrtc.sdk.api.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;

import java.util.Objects;

public class RoomRequest {

    @NonNull
    private final String token;


    @NonNull
    private final Context context;

    @NonNull
    private final String roomName;

    @Nullable
    private final RoomCallEventListener roomCallEventListener;


    /**
     * The listener comes before roomName here, unlike the call request constructors; token,
     * context and roomName are null-checked in that order before any field is assigned.
     */
    public RoomRequest(
            @NonNull String token,
            @NonNull Context context,
            @Nullable RoomCallEventListener roomCallEventListener,
            @NonNull String roomName
    ) {
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        Objects.requireNonNull(roomName, "Parameter 'roomName' cannot be null");
        this.token = token;
        this.context = context;
        this.roomName = roomName;
        this.roomCallEventListener = roomCallEventListener;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getRoomName() {
        return roomName;
    }

    @Nullable
    public RoomCallEventListener getRoomCallEventListener() {
        return roomCallEventListener;
    }
}
