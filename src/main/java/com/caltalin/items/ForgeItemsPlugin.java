/*
 * Builds one resource pack from the zip files in the data folder's packs directory and checks
 * every item definition against the server's materials and potion types. It can serve the
 * resulting pack from a small built-in HTTP server, offers it to players, and records which
 * players reported loading it. It also builds and tags custom item stacks and handles the admin
 * command and its tab completion. loadPacks must succeed before sendPack runs, because the offer
 * carries packHash. A reload replaces registry, packHash and the ready set together.
 */
package com.caltalin.items;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;

public final class ForgeItemsPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * packId is a name-based UUID made from a fixed string, so it is the same on every start and
     * lets the status handler pick out this pack's events. ready holds the UUIDs of players whose
     * client reported a successful load of the current pack.
     */
    private PackRegistry registry = new PackRegistry(); private final UUID packId = UUID.nameUUIDFromBytes("caltalin:forgeitems".getBytes(StandardCharsets.UTF_8)); private byte[] packHash; private HttpServer host; private final Set<UUID> ready = new HashSet<>(); private NamespacedKey identity; private ItemMenus menus;
    PackRegistry registry(){ return registry; }

    @Override public void onEnable(){
        // identity must exist before any item is tagged in decorateItem. saveDefaultConfig writes
        // the bundled config only when none exists yet.
        identity=new NamespacedKey(this,"item_id"); saveDefaultConfig();
        // Any failure here disables the plugin and returns early, so no listeners or commands are
        // registered against a half-built state.
        try {
            Path packs=getDataFolder().toPath().resolve("packs"); Files.createDirectories(packs); Path starter=packs.resolve("zz-forgeitems-starter.zip");
            // The starter pack is copied only when absent, so a deleted starter comes back on the
            // next enable. Its name sorts after most others, so it is added last.
            if(!Files.exists(starter)) try(InputStream in=getResource("starter.zip")){ if(in!=null) Files.copy(in,starter); }
            loadPacks();
        } catch(Exception e){ getLogger().severe("Could not initialize ForgeItems: "+e.getMessage()); getServer().getPluginManager().disablePlugin(this); return; }
        getServer().getPluginManager().registerEvents(this,this); menus=new ItemMenus(this); getServer().getPluginManager().registerEvents(menus,this);
        // requireNonNull makes enable fail loudly if the command is not declared for this plugin.
        Objects.requireNonNull(getCommand("forgeitems")).setExecutor(this); getCommand("forgeitems").setTabCompleter(this);
        // Covers players who are already online when the plugin is enabled.
        for(Player player: Bukkit.getOnlinePlayers()) sendPack(player);
    }
    /**
     * stop(0) closes the pack server at once, without waiting for open exchanges.
     */
    @Override public void onDisable(){ if(host!=null){ host.stop(0); host=null; } ready.clear(); }

    /**
     * Builds into a fresh registry and assigns the fields only at the end. An exception anywhere
     * before that leaves the previous registry, hash and ready set in place.
     */
    private void loadPacks()throws Exception{
        PackRegistry next=new PackRegistry();
        try(Stream<Path> files=Files.list(getDataFolder().toPath().resolve("packs"))){
            // Files are added in sorted name order so the result is repeatable. Each file is read
            // whole into memory and may be at most PackRegistry.LIMIT (128 MiB) long.
            for(Path file: files.filter(p->p.getFileName().toString().endsWith(".zip")).sorted().toList()){ if(Files.size(file)>PackRegistry.LIMIT) throw new IOException("Pack too large: "+file.getFileName()); next.add(file.getFileName().toString(),Files.readAllBytes(file)); }
        }
        // Validate material/potion references now, without touching the active registry.
        for(PackRegistry.Item item: next.items().values()){
            // Rejects names that are unknown, not an item, or air. For example, "stone" matches
            // STONE and passes.
            Material material=Material.matchMaterial(item.material()); if(material==null||!material.isItem()||material.isAir()) throw new IOException("Invalid material for "+item.id());
            // valueOf throws IllegalArgumentException for an unknown name, which aborts the whole
            // load. The name is upper-cased with the ROOT locale, so "swiftness" becomes
            // SWIFTNESS.
            if(!item.potion().isEmpty()) PotionType.valueOf(item.potion().toUpperCase(Locale.ROOT));
        }
        // The 20-byte SHA-1 is computed over the exact bytes that are served, and the client
        // checks the download against it.
        Path output=getDataFolder().toPath().resolve("output/ForgeItems-resourcepack.zip"); next.writePack(output); byte[] bytes=Files.readAllBytes(output); byte[] hash=MessageDigest.getInstance("SHA-1").digest(bytes);
        // The old server keeps its address when it is unchanged, and otherwise stops only after the
        // new one is bound, so a failed bind leaves the previous pack served.
        HttpServer old=host;
        if(getConfig().getBoolean("pack.host",false)){
            String bind=getConfig().getString("pack.bind","127.0.0.1"); int port=getConfig().getInt("pack.port",8174); InetSocketAddress address=new InetSocketAddress(bind,port);
            if(old!=null&&old.getAddress().equals(address)) old.removeContext("/forgeitems.zip"); else host=HttpServer.create(address,0);
            // A context matches by path prefix, so the handler checks the path again for an exact
            // match. It also allows only GET, and sends 404 with no body (-1) otherwise. The
            // handler captures bytes, so it keeps serving the pack that matches packHash.
            host.createContext("/forgeitems.zip",exchange->{ if(!exchange.getRequestURI().getPath().equals("/forgeitems.zip")||!exchange.getRequestMethod().equals("GET")){ exchange.sendResponseHeaders(404,-1); exchange.close(); return; } exchange.getResponseHeaders().set("Content-Type","application/zip"); exchange.sendResponseHeaders(200,bytes.length); try(OutputStream out=exchange.getResponseBody()){ out.write(bytes); } });
            if(host!=old) host.start();
        } else host=null;
        if(old!=null&&old!=host) old.stop(0);
        // Clears ready because clients still hold the older pack.
        registry=next; packHash=hash; ready.clear();
        getLogger().info("Loaded "+registry.items().size()+" custom items from "+registry.sources().size()+" packs. HUD assets are kept separate.");
    }

    public List<String> getItemIds(){ return List.copyOf(registry.items().keySet()); }
    public boolean hasModel(String id){ return resolve(id)!=null; }
    /**
     * The ids "key" and "chest" can be redirected through defaults.<id> in the config. Any value
     * other than "auto" is looked up in place of the id. For "auto", or any other id, the id
     * itself is resolved.
     */
    private PackRegistry.Item resolve(String id){
        if(id==null) return null;
        if(id.equals("key")||id.equals("chest")){ String choice=getConfig().getString("defaults."+id,"auto"); if(!choice.equalsIgnoreCase("auto")) return registry.resolve(choice); }
        return registry.resolve(id);
    }
    /**
     * Returns false for an unknown id, a null or air stack, or a stack without meta. On success it
     * sets the item model and stores the definition's own id, not the alias, under identity.
     */
    public boolean decorateItem(ItemStack item,String id){ PackRegistry.Item definition=resolve(id); if(definition==null||item==null||item.getType()==Material.AIR||item.getType()==Material.CAVE_AIR||item.getType()==Material.VOID_AIR) return false; ItemMeta meta=item.getItemMeta(); if(meta==null) return false; meta.setItemModel(NamespacedKey.fromString(definition.model())); meta.getPersistentDataContainer().set(identity,PersistentDataType.STRING,definition.id()); item.setItemMeta(meta); return true; }
    public ItemStack createItem(String id){
        PackRegistry.Item definition=resolve(id); if(definition==null) return null;
        // Materials of registry items were validated in loadPacks before the registry was swapped
        // in, so the lookup is non-null for them.
        ItemStack item=new ItemStack(Objects.requireNonNull(Material.matchMaterial(definition.material())));
        ItemMeta meta=item.getItemMeta(); meta.displayName(Component.text(definition.name()));
        // Applied only when the material's meta is PotionMeta, and ignored for any other item.
        if(!definition.potion().isEmpty()) if(meta instanceof PotionMeta potion) potion.setBasePotionType(PotionType.valueOf(definition.potion().toUpperCase(Locale.ROOT)));
        if(!definition.equipment().isEmpty()){
            EquippableComponent equipment=meta.getEquippable();
            EquipmentSlot slot;
            // Only the four armor roles map to a slot. Any other role throws, and onCommand
            // reports that as a message.
            switch(definition.role()){

              case "helmet":slot=EquipmentSlot.HEAD;break;
              case "chestplate":slot=EquipmentSlot.CHEST;break;
              case "leggings":slot=EquipmentSlot.LEGS;break;
              case "boots":slot=EquipmentSlot.FEET;break;
              default:throw new IllegalArgumentException("Equipment needs an armor role");

            }
            equipment.setSlot(slot);
            // The value "item" clears the equipment model. Any other value is parsed as a
            // namespaced key.
            equipment.setModel(definition.equipment().equals("item")?null:NamespacedKey.fromString(definition.equipment())); meta.setEquippable(equipment);
        }
        // Decorating after setItemMeta puts the model and id tag on top of the name, potion and
        // equipment set above.
        item.setItemMeta(meta); decorateItem(item,definition.id()); return item;
    }

    public ItemStack createOpenItem(String id){
        // Returns null when the id is unknown or has no open model.
        PackRegistry.Item definition=resolve(id); if(definition==null||definition.openModel().isEmpty()) return null;
        // Starts from the normal item and swaps only the model, so the name, potion and id tag
        // stay.
        ItemStack item=createItem(definition.id()); ItemMeta meta=item.getItemMeta(); meta.setItemModel(NamespacedKey.fromString(definition.openModel())); item.setItemMeta(meta); return item;
    }

    public boolean isPackReady(Player player){ return ready.contains(player.getUniqueId()); }
    private void sendPack(Player player){
        // Nothing is sent when sending is disabled or the URL is blank.
        String url=getConfig().getString("pack.url","").trim(); if(!getConfig().getBoolean("pack.send",true)||url.isEmpty()) return;
        // The URL must be http or https, have a host, and equal its ASCII form. URLs with spaces
        // make URI.create throw, and non-ASCII characters fail the equality check. Both are caught
        // and logged below.
        try{ URI uri=URI.create(url); if(uri.getScheme()==null||!Set.of("https","http").contains(uri.getScheme())||uri.getHost()==null||!url.equals(uri.toASCIIString())) throw new IllegalArgumentException("Use a direct HTTP(S) pack URL"); player.addResourcePack(packId,url,packHash,"CaltaLin custom items",getConfig().getBoolean("pack.required",false)); }
        catch(IllegalArgumentException e){ getLogger().warning("Pack URL is invalid: "+e.getMessage()); }
    }
    @EventHandler public void join(PlayerJoinEvent e){ sendPack(e.getPlayer()); }
    @EventHandler public void quit(PlayerQuitEvent e){ ready.remove(e.getPlayer().getUniqueId()); }
    /**
     * Statuses for other packs are ignored. ACCEPTED and DOWNLOADED are intermediate and leave the
     * set alone. Any other status that is not a successful load removes the player.
     */
    @EventHandler public void pack(PlayerResourcePackStatusEvent e){ if(!packId.equals(e.getID())) return; if(e.getStatus()==PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) ready.add(e.getPlayer().getUniqueId()); else if(e.getStatus()!=PlayerResourcePackStatusEvent.Status.ACCEPTED&&e.getStatus()!=PlayerResourcePackStatusEvent.Status.DOWNLOADED) ready.remove(e.getPlayer().getUniqueId()); }

    /**
     * The amount is clamped to 1..max stack: 100 becomes 64 for a 64-stack item, and 0 becomes 1.
     * Anything that does not fit in the inventory drops at the player's feet.
     */
    void give(Player player,String id,int count){ ItemStack item=createItem(id); if(item==null){ player.sendMessage("Unknown custom item: "+id); return; } item.setAmount(Math.max(1,Math.min(count,item.getMaxStackSize()))); player.getInventory().addItem(item).values().forEach(left->player.getWorld().dropItemNaturally(player.getLocation(),left)); }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
        // Every subcommand, including browse, needs the admin permission.
        if(!sender.hasPermission("forgeitems.admin")){ sender.sendMessage("You do not have permission."); return true; }
        try{
            // With no arguments the command acts as browse.
            switch(args.length==0?"browse":args[0].toLowerCase(Locale.ROOT)){
                case "browse" -> { if(sender instanceof Player p) menus.home(p); else sender.sendMessage("Use /fi list from console."); }
                case "list" -> sender.sendMessage(String.join(", ",getItemIds()));
                case "status" -> { sender.sendMessage("ForgeItems: "+registry.items().size()+" items; packs: "+String.join(", ",registry.sources())); sender.sendMessage("Key: "+getConfig().getString("defaults.key")+"; chest: "+getConfig().getString("defaults.chest")); sender.sendMessage("Pack URL: "+(getConfig().getString("pack.url","").isBlank()?"not configured — upload output/ForgeItems-resourcepack.zip":"configured")); if(sender instanceof Player p) sender.sendMessage("Your item pack loaded: "+isPackReady(p)); }
                // The config is reloaded first so loadPacks reads the current pack.host, bind and
                // port settings. A failed load is reported by the catch below.
                case "reload" -> { reloadConfig(); loadPacks(); for(Player p:Bukkit.getOnlinePlayers()) sendPack(p); sender.sendMessage("Packs validated and loaded. Rejoin to refresh existing item visuals if needed."); }
                case "pack" -> { if(sender instanceof Player p) sendPack(p); sender.sendMessage("Pack request sent when a URL is configured."); }
                // A non-numeric amount throws NumberFormatException, which the catch turns into a
                // message.
                case "give" -> { if(args.length<3){ sender.sendMessage("/fi give <player> <item-id> [amount]"); return true; } Player target=Bukkit.getPlayerExact(args[1]); if(target==null){ sender.sendMessage("Player must be online."); return true; } give(target,args[2],args.length>3?Integer.parseInt(args[3]):1); }
                // The target must be exactly "key" or "chest", compared case-sensitively. The
                // value must be auto, vanilla or an installed item id, and it is saved straight to
                // the config.
                case "bind" -> { if(args.length!=3||!Set.of("key","chest").contains(args[1])||!(Set.of("auto","vanilla").contains(args[2])||registry.items().containsKey(args[2]))){ sender.sendMessage("/fi bind <key|chest> <auto|vanilla|installed-item-id>"); return true; } getConfig().set("defaults."+args[1],args[2]); saveConfig(); sender.sendMessage("Dungeon "+args[1]+" visual set to "+args[2]+". Applies to new runs."); }
                default -> sender.sendMessage("/fi browse | list | status | reload | pack | bind <key|chest> <id> | give <player> <id> [amount]");
            }
        } catch(Exception e){ sender.sendMessage("ForgeItems: "+e.getMessage()+". Previous registry retained if validation failed."); getLogger().warning("ForgeItems command failed: "+e); }
        return true;
    }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){
        if(!sender.hasPermission("forgeitems.admin")) return List.of();
        List<String> choices=new ArrayList<>(); if(args.length==1) choices.addAll(List.of("browse","list","status","reload","pack","give","bind"));
        else if(args[0].equalsIgnoreCase("bind")) { if(args.length==2) choices.addAll(List.of("key","chest")); else if(args.length==3){ choices.addAll(List.of("auto","vanilla")); choices.addAll(getItemIds()); } }
        else if(args[0].equalsIgnoreCase("give")){ if(args.length==2) Bukkit.getOnlinePlayers().forEach(p->choices.add(p.getName())); else if(args.length==3) choices.addAll(getItemIds()); }
        // Filters by the last argument as a case-insensitive prefix and returns at most 100
        // suggestions.
        String prefix=args[args.length-1].toLowerCase(Locale.ROOT); return choices.stream().filter(s->s.toLowerCase(Locale.ROOT).startsWith(prefix)).limit(100).toList();
    }
}
