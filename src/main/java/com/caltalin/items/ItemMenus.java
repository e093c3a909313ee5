/*
 * Builds a chest-style admin menu for browsing installed custom items, picking dungeon key and
 * chest designs, and restyling held items. Each screen is a 54-slot inventory whose holder is a
 * View record carrying the screen kind, page, filter, target, listed ids and selected id. The
 * click handler reads that record back to decide what a slot means, so the slots each screen fills
 * must stay in step with the matching case in click. Slots 45, 49 and 53 are shared Back, Home and
 * Close buttons, and slots 0 to 44 hold one page of up to 45 entries.
 */
package com.caltalin.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Listener so click and drag can intercept events on its own menus; holds no
 * per-player state, since everything a screen needs travels in its View holder.
 */
final class ItemMenus implements Listener {
    private final ForgeItemsPlugin core;

    // Inventory holder that marks a menu as ours and carries its state.
    private record View(String kind, int page, String filter, String target, List<String> ids, String selected) implements InventoryHolder {
        /**
         * The record is recognised only by the instanceof checks in click and drag; this class
         * never asks it for its inventory.
         */
        public Inventory getInventory() { return null; }
    }

    /**
     * Role groups used by kinds and by the "other" filter; a role in none of these sets and not
     * key or chest counts as "other".
     */
    private static final Set<String> WEAPONS = Set.of("sword","greatsword","dagger","battleaxe","warhammer","spear","staff","bow","crossbow","shield","sickle");
    private static final Set<String> TOOLS = Set.of("pickaxe","axe","shovel","hoe","fishing_rod","shears","mining_hammer");
    private static final Set<String> ARMOR = Set.of("helmet","chestplate","leggings","boots");

    ItemMenus(ForgeItemsPlugin core) { this.core = core; }

    /**
     * Each lore string becomes its own plain-text line, so passing no lore leaves the lore list
     * empty.
     */
    private ItemStack button(Material m, String name, String... lore) {
        ItemStack item = new ItemStack(m); ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name)); meta.lore(Arrays.stream(lore).map(Component::text).toList()); item.setItemMeta(meta); return item;
    }

    /**
     * Every screen starts from this six-row inventory with the bottom-row navigation already
     * placed, so callers only add content.
     */
    private Inventory menu(String title, View view) {
        Inventory inv = Bukkit.createInventory(view, 54, Component.text(title));
        inv.setItem(45, button(Material.ARROW, "Back"));
        inv.setItem(49, button(Material.NETHER_STAR, "ForgeItems home"));
        inv.setItem(53, button(Material.BARRIER, "Close"));
        return inv;
    }

    /**
     * The slots filled here are the ones matched by the "home" case in click; moving a button
     * means changing both places.
     */
    void home(Player p) {
        Inventory inv = menu("ForgeItems · Custom Items", new View("home",0,"", "", List.of(), ""));
        inv.setItem(10, button(Material.CHEST,"Dungeons","Replace dungeon keys and loot chests","Keeps your locks, loot and party rules"));
        inv.setItem(12, button(Material.DIAMOND_SWORD,"Weapons","Browse swords, bows, staves and more"));
        inv.setItem(14, button(Material.DIAMOND_PICKAXE,"Tools","Browse pickaxes, axes and other tools"));
        inv.setItem(16, button(Material.POTION,"Potions & Materials","Browse the rest of your installed items"));
        inv.setItem(22, button(Material.NETHERITE_CHESTPLATE,"Armor","Browse helmets, chestplates, leggings and boots"));
        inv.setItem(29, button(Material.BOOKSHELF,"Installed Addons","Browse by installed content pack", core.registry().sources().size() + " packs installed"));
        inv.setItem(31, button(Material.PAPER,"All items", core.getItemIds().size() + " installed items"));
        // Pack status is read once when the menu opens and is not refreshed while it stays open.
        inv.setItem(33, button(Material.COMPASS,"Pack status", "Your item pack: " + (core.isPackReady(p) ? "loaded" : "not loaded"), "Click to request the item pack"));
        p.openInventory(inv);
    }

    private void dungeons(Player p) {
        Inventory inv = menu("ForgeItems · Dungeons", new View("dungeons",0,"", "", List.of(), ""));
        inv.setItem(20, button(Material.TRIPWIRE_HOOK,"Dungeon Keys","Current: " + core.getConfig().getString("defaults.key", "auto"),"Choose an installed key design"));
        inv.setItem(24, button(Material.CHEST,"Loot Chests","Current: " + core.getConfig().getString("defaults.chest", "auto"),"Choose an installed chest design"));
        inv.setItem(31, button(Material.IRON_DOOR,"How replacements work","Choose a design, then start a new dungeon run.","Players without the pack see vanilla markers."));
        p.openInventory(inv);
    }

    /**
     * Any group other than "weapons" or "armor" falls through to the TOOLS set; the stored ids are
     * roles, not item ids, so slot N in this menu maps to the Nth sorted role.
     */
    private void kinds(Player p, String group) {
        List<String> ids = core.registry().items().values().stream().map(PackRegistry.Item::role)
            .filter(group.equals("weapons") ? WEAPONS::contains : group.equals("armor") ? ARMOR::contains : TOOLS::contains)
            .distinct().sorted().toList();
        Inventory inv = menu("ForgeItems · " + title(group), new View("kinds",0,group,"", ids, ""));
        int slot = 0;
        for (String kind : ids) {
            // Uses the first matching item as the icon; orElseThrow cannot trigger because each
            // role was taken from these same items.
            String first = core.registry().items().values().stream().filter(i -> i.role().equals(kind)).findFirst().orElseThrow().id();
            ItemStack icon = core.createItem(first); ItemMeta meta = icon.getItemMeta();
            meta.displayName(Component.text(title(kind))); meta.lore(List.of(Component.text("Browse installed " + title(kind).toLowerCase(Locale.ROOT) + " designs"))); icon.setItemMeta(meta);
            inv.setItem(slot++, icon);
        }
        if (ids.isEmpty()) inv.setItem(22, button(Material.PAPER, "No " + group + " installed yet", "Add a content ZIP to the packs folder", "Then use Reload Addons below"));
        inv.setItem(50, button(Material.HOPPER,"Reload Addons"));
        p.openInventory(inv);
    }

    private void addons(Player p, int page) {
        List<String> names = core.registry().sources();
        // Clamps the page to the last full or partial page: 90 names give (89)/45 = 1, so pages 0
        // to 1; 91 names give 2. With no names, (-1)/45 truncates to 0.
        page = Math.max(0, Math.min(page, Math.max(0, (names.size()-1)/45)));
        Inventory inv = menu("ForgeItems · Installed Addons", new View("addons",page,"", "", names, ""));
        for (int i = 0; i < 45 && page*45+i < names.size(); i++) {
            // The item count for each source is found by scanning every installed item id.
            String source = names.get(page*45+i); long count = core.getItemIds().stream().filter(id -> core.registry().source(id).equals(source)).count();
            inv.setItem(i, button(Material.BOOK, source, count + " items", "Click to browse this addon"));
        }
        if (page > 0) inv.setItem(46, button(Material.ARROW, "Previous page"));
        if ((page+1)*45 < names.size()) inv.setItem(52, button(Material.ARROW, "Next page"));
        inv.setItem(50, button(Material.HOPPER,"Reload Addons", "After copying a ZIP into the packs folder"));
        p.openInventory(inv);
    }

    /**
     * Filter modes are "pack:<source>" by addon, "other" for ungrouped roles, "all", or otherwise
     * an exact role match; results keep the registry's iteration order.
     */
    private List<String> filtered(String filter) {
        return core.registry().items().values().stream().filter(item -> {
            if (filter.startsWith("pack:")) return core.registry().source(item.id()).equals(filter.substring(5));
            if (filter.equals("other")) return !WEAPONS.contains(item.role()) && !TOOLS.contains(item.role()) && !ARMOR.contains(item.role()) && !Set.of("key","chest").contains(item.role());
            if (filter.equals("all")) return true; return item.role().equals(filter);
        }).map(PackRegistry.Item::id).toList();
    }

    private void browse(Player p, String filter, String target, int page) {
        // Same page clamping as addons, applied to the filtered id list.
        List<String> ids = filtered(filter); page = Math.max(0, Math.min(page, Math.max(0, (ids.size()-1)/45)));
        // A non-empty target means the player is choosing a dungeon design, which changes the
        // title and lore; the page number shown is 1-based.
        Inventory inv = menu("ForgeItems · " + (target.isEmpty() ? title(filter) : "Choose " + title(target)) + " · " + (page+1), new View("browse",page,filter,target, ids, ""));
        for (int i = 0; i < 45 && page*45+i < ids.size(); i++) {
            String id = ids.get(page*45+i); ItemStack icon = core.createItem(id); ItemMeta meta = icon.getItemMeta();
            List<Component> lore = new ArrayList<>(); lore.add(Component.text(id));
            lore.add(Component.text(target.isEmpty() ? "Click for item options" : "Click to use this " + target + " design"));
            meta.lore(lore); icon.setItemMeta(meta); inv.setItem(i, icon);
        }
        if (page > 0) inv.setItem(46, button(Material.ARROW, "Previous page"));
        if ((page+1)*45 < ids.size()) inv.setItem(52, button(Material.ARROW, "Next page"));
        // These extra buttons exist only when choosing a design; slot 50 reopens with the "all"
        // filter but keeps the target, so any model can be bound.
        if (!target.isEmpty()) {
            inv.setItem(47, button(Material.CLOCK, "Choose automatically", "Use the first installed matching design"));
            inv.setItem(51, button(Material.GRASS_BLOCK, "Use vanilla " + target, "Disable the custom appearance"));
            inv.setItem(50, button(Material.BOOK, "Browse every installed model", "Use an imported model that has no key/chest category"));
        }
        if (ids.isEmpty()) inv.setItem(22, button(Material.PAPER, "No matching items installed", "Browse Installed Addons or add another content pack"));
        p.openInventory(inv);
    }

    private void details(Player p, String id) {
        // An id no longer in the registry, for example after a reload, sends the player back to
        // home.
        PackRegistry.Item definition = core.registry().items().get(id); if (definition == null) { home(p); return; }
        Inventory inv = menu("ForgeItems · Item Options", new View("details",0,"", "", List.of(), id));
        inv.setItem(13, core.createItem(id));
        inv.setItem(20, button(Material.CHEST,"Get a sample","Receive one item to inspect"));
        inv.setItem(24, button(Material.ANVIL,"Apply appearance to held item","Keeps the held item's stats and data", "Uses this design as its appearance"));
        inv.setItem(30, button(Material.TRIPWIRE_HOOK,"Use for dungeon keys","Applies to keys in new dungeon runs"));
        inv.setItem(32, button(Material.ENDER_CHEST,"Use for dungeon chests","Applies to loot chests in new dungeon runs"));
        p.openInventory(inv);
    }

    /**
     * Writes defaults.key or defaults.chest, the same keys dungeons displays; browse's buttons
     * also store the special values "auto" and "vanilla" here.
     */
    private void bind(Player p, String target, String id) {
        core.getConfig().set("defaults." + target, id); core.saveConfig();
        p.sendMessage("Dungeon " + target + " appearance updated. Start a new run to use it."); dungeons(p);
    }

    /**
     * Closes the menu before running the reload command as the player, then reopens home.
     */
    private void reload(Player p) { p.closeInventory(); p.performCommand("forgeitems reload"); home(p); }

    @EventHandler
    public void click(InventoryClickEvent event) {
        // Only menus carrying a View are handled; the event is cancelled before the permission
        // check, so no player can move items in these menus.
        if (!(event.getView().getTopInventory().getHolder() instanceof View view)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player p) || !p.hasPermission("forgeitems.admin")) return;
        // Raw slots of 54 and above belong to the player's own inventory and are ignored.
        int slot = event.getRawSlot(); if (slot < 0 || slot >= 54) return;
        // Screen changes run in a scheduled task instead of inside the click event, since opening
        // or closing inventories during that event is not done directly.
        Bukkit.getScheduler().runTask(core, () -> {
            if (slot == 53) { p.closeInventory(); return; }
            if (slot == 49) { home(p); return; }
            // Back goes home from screens with no target, and to dungeons from details or from a
            // design-choosing browse.
            if (slot == 45) { if (view.target().isEmpty() && !view.kind().equals("details")) home(p); else dungeons(p); return; }
            switch (view.kind()) {
                case "home" -> { switch (slot) { case 10 -> dungeons(p); case 12 -> kinds(p,"weapons"); case 14 -> kinds(p,"tools"); case 22 -> kinds(p,"armor"); case 16 -> browse(p,"other","",0); case 29 -> addons(p,0); case 31 -> browse(p,"all","",0); case 33 -> { p.performCommand("forgeitems pack"); } default -> {} } }
                case "dungeons" -> { if (slot == 20) browse(p,"key","key",0); if (slot == 24) browse(p,"chest","chest",0); }
                // Kinds is a single page, so the slot indexes the role list directly.
                case "kinds" -> { if (slot == 50) reload(p); else if (slot < view.ids().size()) browse(p,view.ids().get(slot),"",0); }
                // The page offset turns a slot into a list index, for example page 1, slot 3 gives
                // 45 + 3 = 48; arrows at 46 and 52 step the page, and addons clamps it.
                case "addons" -> { int index = view.page()*45+slot; if (slot < 45 && index < view.ids().size()) browse(p,"pack:"+view.ids().get(index),"",0); else if (slot == 46 || slot == 52) addons(p,view.page()+(slot==46?-1:1)); else if (slot == 50) reload(p); }
                // With no target an entry opens its options; with a target it is bound at once.
                case "browse" -> { int index = view.page()*45+slot; if (slot < 45 && index < view.ids().size()) { String id = view.ids().get(index); if (view.target().isEmpty()) details(p,id); else bind(p,view.target(),id); } else if (slot == 46 || slot == 52) browse(p,view.filter(),view.target(),view.page()+(slot==46?-1:1)); else if (!view.target().isEmpty()) { if (slot == 47) bind(p,view.target(),"auto"); if (slot == 51) bind(p,view.target(),"vanilla"); if (slot == 50) browse(p,"all",view.target(),0); } }
                // The held item is cloned and decorated, and the hand is replaced only if
                // decorateItem reports success, so a failed decoration leaves the original
                // untouched.
                case "details" -> { if (slot == 20) core.give(p,view.selected(),1); else if (slot == 24) { ItemStack held = p.getInventory().getItemInMainHand(); if (held.getType().isAir()) { p.sendMessage("Hold the item you want to restyle, then click again."); return; } ItemStack copy = held.clone(); if (core.decorateItem(copy, view.selected())) { p.getInventory().setItemInMainHand(copy); p.sendMessage("Appearance applied. Item stats and data preserved."); } } else if (slot == 30 || slot == 32) bind(p, slot == 30 ? "key" : "chest", view.selected()); }
            }
        });
    }

    /**
     * Drags are cancelled for the same menus so items cannot be spread into their slots.
     */
    @EventHandler public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof View) event.setCancelled(true); }

    /**
     * Turns ids into titles, e.g. "fishing_rod" becomes "Fishing Rod"; empty pieces from repeated
     * underscores are dropped, and any "pack:" filter shows as "Addon".
     */
    private static String title(String value) { if (value.startsWith("pack:")) return "Addon"; return Arrays.stream(value.replace('_',' ').split(" ")).filter(s -> !s.isEmpty()).map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).collect(Collectors.joining(" ")); }
}
