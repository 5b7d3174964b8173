/*
 * Socket.IO emitter listener that writes request headers into the map passed as its first
 * argument. It adds a bearer Authorization header built from the stored auth token, and an
 * AutoJoin header set to false.
 */
package at.gallavel.emerec.mobile.service.socket;

import android.content.Context;

import at.gallavel.emerec.mobile.navigation.AppPreferences;

import io.socket.emitter.Emitter;

import java.util.Collections;
import java.util.Map;

public class HandshakeHeadersListener implements Emitter.Listener {

    private Context context;
    
    public HandshakeHeadersListener(Context context) {
        this.context = context;
    }

    @Override
    public void call(Object... args) {
        Map map = (Map) args[0];

        // Each header value is stored as a one-element list. A first argument that is not a map
        // fails the cast.
        map.put("Authorization", Collections.singletonList("Bearer " + AppPreferences.getAuthToken(context)));
        map.put("AutoJoin", Collections.singletonList("false"));
    }
}
