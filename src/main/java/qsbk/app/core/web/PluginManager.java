/*
 * Keeps one lazily made, shared registry from names to Plugin classes. Registering a name again
 * replaces the class, and getPluginMap hands out the live map itself, not a copy.
 */
package qsbk.app.core.web;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.web.b.Plugin;

/**
 * The plugins a web page may call by name ("account", "charge", "share", "live").
 */
public class PluginManager {

    private static PluginManager sInstance;
    /**
     * Holds classes, not instances; ExposeApi creates a fresh plugin for each call.
     */
    private final Map<String, Class<? extends Plugin>> mPlugins = new HashMap<>();

    public static synchronized PluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new PluginManager();
        }
        return sInstance;
    }

    public void registerPlugin(String name, Class<? extends Plugin> plugin) {
        mPlugins.put(name, plugin);
    }

    public Map<String, Class<? extends Plugin>> getPluginMap() {
        return mPlugins;
    }
}
