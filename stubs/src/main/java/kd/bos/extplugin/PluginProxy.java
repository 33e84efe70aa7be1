package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform: the plugins of an extension point, found with java.util.ServiceLoader.
 */
public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return new PluginProxy<>(plugins);
    }

    public static <T> PluginProxy<T> create(T plugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(Collections.singletonList(plugin));
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** One result per plugin. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return plugins.stream().map(call).collect(Collectors.toList());
    }
}
