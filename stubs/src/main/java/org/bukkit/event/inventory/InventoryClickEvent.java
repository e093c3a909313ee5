// Stand-in for the Paper API: a click on a raw slot, counted over the top inventory and then the player's own.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) { super(view); this.rawSlot = rawSlot; }

    public int getRawSlot() { return rawSlot; }
}
