/*
 * Socket emitter listener that, on every event, launches StartupService with the service's
 * application context and two fixed flags. Any exception thrown while launching is logged under
 * the class's simple name and not rethrown to the emitter.
 */
package at.gallavel.emerec.mobile.service.socket;

import android.util.Log;

import at.gallavel.emerec.mobile.service.SocketIOService;
import at.gallavel.emerec.mobile.service.StartupService;

import io.socket.emitter.Emitter;

public class StartupListener implements Emitter.Listener {

    private SocketIOService service;

    public StartupListener(SocketIOService service) {
        this.service = service;
    }

    @Override
    public void call(Object... args) {
        try {
            StartupService.launch(service.getApplicationContext(), true, false);
            
        } catch (Exception e) {
            Log.e(StartupListener.class.getSimpleName(), Log.getStackTraceString(e));
        }
    }
}
