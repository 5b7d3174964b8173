package at.gallavel.emerec.mobile.service.socket;

import at.gallavel.emerec.mobile.service.SocketIOService;

import f.a.b.a.a_2;
import io.socket.client.e_2;

public class RoomJoinListener implements a_2 {

    private final e_2 socket;
    private final SocketIOService service;
    private final SocketIOService.ConnectionCallback callback;

    public RoomJoinListener(e_2 socket, SocketIOService service, SocketIOService.ConnectionCallback callback) {
        this.socket = socket;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        // The service is asked on every call. Only the join branch notifies the callback, and a
        // null callback is allowed.
        if (!service.shouldJoinRoom()) {
            socket.a("leave");

        } else {
            socket.a("join");

            if (callback != null)
                callback.onConnected();
        }
    }
}
