// Stand-in for the OneSignal push SDK, whose libraries no registry here serves: ids are handed over at once.
package com.onesignal;

import java.util.UUID;

public class OneSignal {
    public interface IdsAvailableHandler {
        void idsAvailable(String playerId, String registrationId);
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }
}
