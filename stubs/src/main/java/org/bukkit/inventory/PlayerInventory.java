// Stand-in for the Paper API: a player's 36 storage slots; slot 0 is the main hand.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player player) { super(player, 36, Component.text(player.getName())); }

    public ItemStack getItemInMainHand() { return getItem(0) == null ? new ItemStack(Material.AIR) : getItem(0); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
