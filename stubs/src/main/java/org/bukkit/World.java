// Stand-in for the Paper API: the stand-in server's one world, which reports what is dropped in it.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;

    World(Server server) { this.server = server; }

    public void dropItemNaturally(Location location, ItemStack item) { server.out.println("Dropped " + item + " at " + location); }
}
