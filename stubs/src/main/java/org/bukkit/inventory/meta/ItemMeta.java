// Stand-in for the Paper API: an item's name, lore, item model, tags and equippable component.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * This is a class built directly, whereas in Paper ItemMeta is an interface whose instances come
 * from an ItemStack or the item factory.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore = List.of();
    private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();
    private EquippableComponent equippable;

    public void displayName(Component name) { displayName = name; }
    public void lore(List<? extends Component> lines) { lore = lines == null ? List.of() : List.copyOf(lines); }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    /** A copy of the equippable component, or a new empty one. */
    public EquippableComponent getEquippable() { return equippable == null ? new EquippableComponent() : equippable.clone(); }
    public void setEquippable(EquippableComponent component) { equippable = component == null ? null : component.clone(); }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.clone(); copy.setEquippable(equippable);
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    /** Every field that is set, as the console shows it. */
    @Override public String toString() {
        // This console form is the stub's own, not Paper's.
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        return (displayName == null ? "" : " name=\"" + plain.serialize(displayName) + "\"")
            + (lore.isEmpty() ? "" : " lore=" + lore.stream().map(plain::serialize).toList())
            + (itemModel == null ? "" : " model=" + itemModel) + data + (equippable == null ? "" : " " + equippable);
    }
}
