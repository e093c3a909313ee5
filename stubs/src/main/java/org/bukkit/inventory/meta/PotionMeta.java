// Stand-in for the Paper API: the meta of a potion, which has a base potion type.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType basePotionType;

    public void setBasePotionType(PotionType type) { basePotionType = type; }

    @Override public String toString() { return super.toString() + (basePotionType == null ? "" : " potion=" + basePotionType); }
}
