// Stand-in for the Paper API: numbered slots with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) { this.holder = holder; this.title = title; slots = new ItemStack[size]; }

    public InventoryHolder getHolder() { return holder; }
    public Component getTitle() { return title; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    /** Tops up similar stacks and fills empty slots in slot order; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            for (int slot = 0; slot < slots.length && item.getAmount() > 0; slot++) {
                if (slots[slot] != null && !slots[slot].isSimilar(item)) continue;
                int have = slots[slot] == null ? 0 : slots[slot].getAmount(), moved = Math.min(item.getAmount(), item.getMaxStackSize() - have);
                if (moved <= 0) continue;
                if (slots[slot] == null) slots[slot] = item.clone();
                slots[slot].setAmount(have + moved); item.setAmount(item.getAmount() - moved);
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }

    /** One line for each filled slot. */
    @Override public String toString() {
        StringBuilder lines = new StringBuilder();
        for (int slot = 0; slot < slots.length; slot++) if (slots[slot] != null) lines.append("  ").append(slot).append(": ").append(slots[slot]).append('\n');
        return lines.toString();
    }
}
