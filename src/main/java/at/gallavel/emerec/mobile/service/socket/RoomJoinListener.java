package at.gallavel.emerec.mobile.service.socket;

import at.gallavel.emerec.mobile.service.SocketIOService;

import io.socket.emitter.Emitter;
import io.socket.client.Socket;

public class RoomJoinListener implements Emitter.Listener {

    private final Socket socket;
    private final SocketIOService service;

    public RoomJoinListener(Socket socket, SocketIOService service) {
        this.socket = socket;
        this.service = service;
    }

    @Override
    public void call(Object... args) {
        // The service is asked on every call, for its state and for the listener a client set after
        // the service was created. Only the join branch notifies the listener, and a null listener
        // is allowed.
        if (!service.isForeground()) {
            socket.emit("leave");

        } else {
            socket.emit("join");

            SocketIOService.ServiceListener callback = service.getServiceListener();
            if (callback != null)
                callback.onConnected();
        }
    }
}
