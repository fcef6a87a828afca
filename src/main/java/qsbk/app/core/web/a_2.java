package qsbk.app.core.web;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.web.b.b;

/**
 * The plugins a web page may call by name ("account", "charge", "share", "live").
 */
public class a_2 {

    private static a_2 sInstance;
    private final Map<String, Class<? extends b>> mPlugins = new HashMap<>();

    public static synchronized a_2 getInstance() {
        if (sInstance == null) {
            sInstance = new a_2();
        }
        return sInstance;
    }

    public void registerPlugin(String name, Class<? extends b> plugin) {
        mPlugins.put(name, plugin);
    }

    public Map<String, Class<? extends b>> getPluginMap() {
        return mPlugins;
    }
}
