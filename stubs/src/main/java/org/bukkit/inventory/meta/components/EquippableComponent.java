// Stand-in for the Paper API: the slot an item is worn in and the equipment model it shows there.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

public class EquippableComponent implements Cloneable {
    private EquipmentSlot slot;
    private NamespacedKey model;

    public void setSlot(EquipmentSlot slot) { this.slot = slot; }
    public void setModel(NamespacedKey model) { this.model = model; }

    @Override public EquippableComponent clone() {
        try { return (EquippableComponent) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public String toString() { return "equippable=" + slot + (model == null ? "" : "/" + model); }
}
