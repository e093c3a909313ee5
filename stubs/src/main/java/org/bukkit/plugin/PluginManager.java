// Stand-in for the Paper API: registers listeners, calls events and disables plugins.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Object event);
    void disablePlugin(Plugin plugin);
}
