/*
 * Stand-in for the platform's PluginProxy: reaches the implementation of an extension point, here
 * always the default implementation it was created with.
 */
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {

    private final T plugin;

    private PluginProxy(T plugin) {
        this.plugin = plugin;
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointKey) {
        return new PluginProxy<>(type.cast(defaultPlugin));
    }

    /** Calls the extension point's implementation and gives back its result. */
    public <R> R call(Function<T, R> method) {
        return method.apply(plugin);
    }
}
