// Stand-in for the Paper API: the materials that the plugin, its starter pack and its runs name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0, true), CAVE_AIR(0, false), VOID_AIR(0, false), WATER(0, false), STONE, GRASS_BLOCK, PAPER, STICK, DIAMOND, BOOK, BOOKSHELF,
    ARROW, NETHER_STAR, BARRIER, CHEST, ENDER_CHEST, HOPPER, ANVIL, COMPASS, CLOCK, TRIPWIRE_HOOK, IRON_DOOR, POTION(1, true),
    DIAMOND_SWORD(1, true), DIAMOND_PICKAXE(1, true), NETHERITE_HELMET(1, true), NETHERITE_CHESTPLATE(1, true), NETHERITE_LEGGINGS(1, true), NETHERITE_BOOTS(1, true);

    private final int maxStackSize;
    private final boolean item;

    Material() { this(64, true); }
    Material(int maxStackSize, boolean item) { this.maxStackSize = maxStackSize; this.item = item; }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    /** Accepts "stone", "minecraft:paper" or "NETHERITE_HELMET"; null when no material has that name. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        try { return valueOf(key); } catch (IllegalArgumentException e) { return null; }
    }
}
