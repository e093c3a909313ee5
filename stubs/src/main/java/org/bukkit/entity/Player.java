// Stand-in for the Paper API: an online player of the stand-in server, whose messages, pack offers and open inventories go to its console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory;
    private InventoryView view;
    private UUID lastPack;

    public Player(Server server, String name) { this.server = server; this.name = name; inventory = new PlayerInventory(this); }

    public String getName() { return name; }
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    @Override public void sendMessage(String message) { server.out.println("[" + name + "] " + message); }
    /** Operators hold every permission, other players none. */
    @Override public boolean hasPermission(String permission) { return server.isOp(name); }
    @Override public PlayerInventory getInventory() { return inventory; }
    public World getWorld() { return server.getWorld(); }
    public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
    public boolean performCommand(String command) { return server.dispatch(this, command); }

    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean required) {
        lastPack = id;
        server.out.println(name + " is offered resource pack " + url + " sha1=" + HexFormat.of().formatHex(hash) + " prompt=\"" + prompt + "\" required=" + required);
    }
    /** The id of the pack this player was offered last, or null. */
    public UUID getLastResourcePack() { return lastPack; }

    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory, this);
        server.out.println(name + " opens \"" + PlainTextComponentSerializer.plainText().serialize(inventory.getTitle()) + "\"");
        server.out.print(inventory);
        return view;
    }
    /** The inventory view this player has open, or null. */
    public InventoryView getOpenInventory() { return view; }
    public void closeInventory() { if (view != null) server.out.println(name + " closes the inventory"); view = null; }
}
