package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Bukkit's Command: a name, run and completed by whatever is set on it. */
public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Nothing to offer, unless a subclass completes. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }
}
