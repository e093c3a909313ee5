// Stand-in for the Paper API: a command declared in plugin.yml, with the executor and completer that its plugin sets.
package org.bukkit.command;

public class Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
