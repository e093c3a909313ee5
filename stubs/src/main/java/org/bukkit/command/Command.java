// Stand-in for the Paper API: a command declared in plugin.yml, with the executor and completer that its plugin sets.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public Command(String name, List<String> aliases) { this.name = name; this.aliases = aliases; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
