// Stand-in for Firebase Remote Config (not served here): serves the app's XML defaults; with no config server, a fetch completes with them.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the Firebase defaults format, <defaultsMap><entry><key>k</key><value>v</value></entry>
     * </defaultsMap> from the running application's resources, since getInstance() has no Context.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        XmlResourceParser xml;
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            xml = app.getResources().getXml(resourceId);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        try {
            String key = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (xml.getName().equals("key")) key = xml.nextText();
                else if (xml.getName().equals("value")) values.put(key, xml.nextText());
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        } finally {
            xml.close();
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        // Always true, with no fetch made, so values stay the XML defaults; the library fetches
        // from its server and gives false when the fetched config was already active.
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        return values.getOrDefault(key, "");
    }
}
