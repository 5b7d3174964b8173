package at.gallavel.emerec.mobile.service.socket;

import at.gallavel.emerec.mobile.service.SocketIOService;

import io.socket.emitter.Emitter;
import io.socket.client.Socket;

public class RoomJoinListener implements Emitter.Listener {

    private final Socket socket;
    private final SocketIOService service;
    private final SocketIOService.ServiceListener callback;

    public RoomJoinListener(Socket socket, SocketIOService service, SocketIOService.ServiceListener callback) {
        this.socket = socket;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        // The service is asked on every call. Only the join branch notifies the callback, and a
        // null callback is allowed.
        if (!service.isForeground()) {
            socket.emit("leave");

        } else {
            socket.emit("join");

            if (callback != null)
                callback.onConnected();
        }
    }
}
