/*
 * Runs ForgeItemsPlugin end to end inside org.bukkit.Server. Each test writes config.yml or pack
 * ZIPs under the temporary root, then start() loads the plugin from the test class path and feeds
 * it console lines. Verbs such as join, op, as, pack, click, hold, inv and tab act for players and
 * their clients, and any other line is dispatched as a console command. Everything the server
 * prints lands in one buffer. run() returns and clears that buffer, so each assertion sees only
 * the output of the lines it just ran. Pack bytes come from the zip and pack builders in
 * PackRegistryTest.
 */
package com.caltalin.items;

import static com.caltalin.items.PackRegistryTest.DEF;
import static com.caltalin.items.PackRegistryTest.pack;
import static com.caltalin.items.PackRegistryTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeItemsPluginTest {
    /**
     * JUnit gives each test method a fresh folder here, so config and packs written by one test
     * never reach another.
     */
    @TempDir Path root;
    /**
     * This buffer outlives each Server: start() wraps it in a new auto-flushing PrintStream, and
     * run() empties it after every read.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Both are null until start() runs, so run(), server.stop() and plugin calls need a start()
     * first; a second start() replaces them.
     */
    private Server server;
    private ForgeItemsPlugin plugin;

    /**
     * Plugin files live under root/plugins/ForgeItems; for example, data("packs/a.zip") is
     * root/plugins/ForgeItems/packs/a.zip.
     */
    private Path data(String file) { return root.resolve("plugins/ForgeItems").resolve(file); }
    /**
     * Missing folders are created first, so a pack can be written before the plugin has ever run
     * and made its packs folder.
     */
    private void write(String file, byte[] bytes) throws IOException { Files.createDirectories(data(file).getParent()); Files.write(data(file), bytes); }
    /**
     * This replaces the whole file; the tests expect the plugin to read it on the next start() or
     * "fi reload".
     */
    private void config(String yaml) throws IOException { write("config.yml", yaml.getBytes(StandardCharsets.UTF_8)); }

    /** Starts a stand-in server with the plugin from the class path, runs the console lines and returns what it printed. */
    private String start(String... lines) throws Exception {
        // The Server constructor also makes this server the one that Bukkit's static methods use.
        server = new Server(root, new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Server.load reads plugin.yml from this class loader, so the plugin under test is the one
        // built with the tests; the cast fails if plugin.yml names another main class.
        plugin = (ForgeItemsPlugin) server.load(getClass().getClassLoader());
        return run(lines);
    }
    private String run(String... lines) {
        // Server.line ends each line with a tick, so tasks that a line schedules have run before
        // the next line.
        for (String line : lines) server.line(line);
        // Resetting after the read means a later run() returns only newer output; run() with no
        // lines just collects what was printed meanwhile, as after setEnabled(true).
        String out = printed.toString(StandardCharsets.UTF_8); printed.reset();
        return out;
    }
    /**
     * Substrings are checked in any order; the failure message, built only on failure, shows the
     * whole output.
     */
    private void assertPrinted(String out, String... expected) { for (String text : expected) assertTrue(out.contains(text), () -> "missing " + text + " in\n" + out); }
    /**
     * Lowercase hex of the SHA-1, the form the offer line is compared against.
     */
    private static String sha1(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)); }

    /**
     * Holds a sword, a helmet whose equipment_model t:ruby is backed by the
     * assets/t/equipment/ruby.json path passed last (written as "{}"), and a potion item whose
     * material is given in lowercase.
     */
    private static byte[] gear() throws IOException {
        return pack("{\"id\":\"t:sword\",\"name\":\"Sword\",\"material\":\"DIAMOND_SWORD\",\"role\":\"sword\"},"
            + "{\"id\":\"t:ruby_helmet\",\"name\":\"Ruby Helmet\",\"material\":\"NETHERITE_HELMET\",\"role\":\"helmet\",\"equipment_model\":\"t:ruby\"},"
            + "{\"id\":\"t:swift\",\"name\":\"Swift\",\"material\":\"potion\",\"potion\":\"swiftness\"}", "t:sword", "t:ruby_helmet", "t:swift", "assets/t/equipment/ruby.json");
    }

    @Test void enableWritesConfigAndPackAndCopiesTheStarterWhenAbsent() throws Exception {
        // On a first start there is no config, so the expected 2 items from 1 pack are the
        // starter's two.
        assertPrinted(start("fi list"), "[ForgeItems] INFO: Loaded 2 custom items from 1 packs", "[console] caltalin_items:dungeon_key, caltalin_items:loot_chest");
        assertTrue(Files.exists(data("config.yml")) && Files.exists(data("output/ForgeItems-resourcepack.zip")));
        server.stop();
        // With the starter deleted after stop, the next start must copy it back to report the same
        // count.
        Files.delete(data("packs/zz-forgeitems-starter.zip"));
        assertPrinted(start(), "Loaded 2 custom items from 1 packs");
        assertTrue(Files.exists(data("packs/zz-forgeitems-starter.zip")));
    }

    @Test void aBadPackOrItemDisablesThePluginBeforeItsCommandIsRegistered() throws Exception {
        // Three failures in turn, each written to the same packs/bad.zip: WATER, which the
        // Material enum marks as not an item, then an unknown potion name, then bytes that are not
        // a ZIP.
        for (byte[] bad : List.of(pack("{\"id\":\"t:w\",\"material\":\"WATER\"}", "t:w"), pack("{\"id\":\"t:p\",\"potion\":\"flying\"}", "t:p"), "not a zip".getBytes())) {
            write("packs/bad.zip", bad);
            // "Unknown command: fi" comes from Server.dispatch, which finds no command on a plugin
            // that is not enabled.
            assertPrinted(start("fi list"), "[ForgeItems] SEVERE: Could not initialize ForgeItems: ", "[console] Unknown command: fi");
            assertFalse(plugin.isEnabled());
        }
    }

    private static HttpResponse<byte[]> request(int port, String method, String path) throws Exception {
        // noBody lets one builder carry any method, so GET and POST differ only by name; with
        // nothing listening, send throws IOException.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test void hostServesTheOfferedPackUntilDisabled() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket frees it for the plugin's
        // host to bind.
        int port; try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        config("pack:\n  host: true\n  port: " + port + "\n  url: http://127.0.0.1:" + port + "/forgeitems.zip\n");
        // The pack verb needs an offered pack id, so Ann must join and be offered one first.
        String out = start("join Ann", "pack Ann successfully_loaded");
        HttpResponse<byte[]> pack = request(port, "GET", "/forgeitems.zip");
        assertEquals(200, pack.statusCode());
        // The offered hash must equal the SHA-1 of the bytes actually served, which ties the offer
        // to the hosted file.
        assertPrinted(out, "Ann is offered resource pack http://127.0.0.1:" + port + "/forgeitems.zip sha1=" + sha1(pack.body()));
        // Only a GET of the exact path is served; other paths and methods get 404.
        assertEquals(404, request(port, "GET", "/forgeitems.zip.old").statusCode());
        assertEquals(404, request(port, "POST", "/forgeitems.zip").statusCode());
        run("fi reload");
        assertEquals(200, request(port, "GET", "/forgeitems.zip").statusCode());
        Player ann = server.getPlayerExact("Ann");
        run("pack Ann successfully_loaded");
        // Stopping disables the plugin, which must clear Ann's ready state and shut the host, so
        // the last request fails to connect.
        server.stop();
        assertFalse(plugin.isPackReady(ann));
        assertThrows(IOException.class, () -> request(port, "GET", "/forgeitems.zip"));
    }

    @Test void thePackIsOfferedOnJoinEnableReloadAndRequestOnlyForAPlainHttpUrl() throws Exception {
        config("pack:\n  url: http://example.test/p.zip\n  required: true\n");
        String offer = "Ann is offered resource pack http://example.test/p.zip sha1=";
        assertPrinted(start("join Ann"), offer);
        // Re-enabling the same plugin object without a new Server checks the offer made on enable
        // to Ann, who is still online.
        server.disablePlugin(plugin); plugin.setEnabled(true);
        // The full offer line includes the hash of the written output pack, plus the prompt and
        // required=true from config.
        assertPrinted(run(), offer + sha1(Files.readAllBytes(data("output/ForgeItems-resourcepack.zip"))) + " prompt=\"CaltaLin custom items\" required=true");
        assertPrinted(run("join Bob", "fi reload"), "Bob is offered", offer);
        // Bob needs op for fi pack; the command offers the pack again and confirms it to him.
        assertPrinted(run("op Bob", "as Bob fi pack"), "Bob is offered", "[Bob] Pack request sent");
        config("pack:\n  url: example.test/p.zip\n");
        String out = run("fi reload", "join Cy");
        assertPrinted(out, "[ForgeItems] WARNING: Pack URL is invalid");
        assertFalse(out.contains("offered"));
        // With send: false, a valid URL is still not offered on join.
        config("pack:\n  url: http://example.test/p.zip\n  send: false\n");
        assertFalse(run("fi reload", "join Dee").contains("offered"));
    }

    @Test void packStatusMarksAPlayerReadyForThisPackUntilAFailureOrQuit() throws Exception {
        config("pack:\n  url: http://example.test/p.zip\n");
        // Accepted alone does not count as loaded: status reports false until successfully_loaded.
        assertPrinted(start("join Ann", "op Ann", "pack Ann accepted", "as Ann fi status"), "[Ann] ForgeItems: 2 items; packs: zz-forgeitems-starter.zip",
            "[Ann] Key: auto; chest: auto", "[Ann] Pack URL: configured", "[Ann] Your item pack loaded: false");
        // After successfully_loaded, later accepted and downloaded statuses leave Ann ready.
        assertPrinted(run("pack Ann successfully_loaded", "pack Ann accepted", "pack Ann downloaded", "as Ann fi status"), "[Ann] Your item pack loaded: true");
        Player ann = server.getPlayerExact("Ann");
        // This DECLINED status is for a random pack id, not the one last offered; the lore below
        // still reads loaded, so it is expected to be ignored.
        server.callEvent(new PlayerResourcePackStatusEvent(ann, UUID.randomUUID(), PlayerResourcePackStatusEvent.Status.DECLINED));
        assertPrinted(run("as Ann fi"), "lore=[Your item pack: loaded, Click to request the item pack]");
        // A failed download clears readiness.
        run("pack Ann failed_download");
        assertFalse(plugin.isPackReady(ann));
        // Quitting clears readiness even after a new successful load.
        run("pack Ann successfully_loaded", "quit Ann");
        assertFalse(plugin.isPackReady(ann));
    }

    @Test void reloadLoadsNewPacksAndKeepsThePreviousRegistryWhenOneFails() throws Exception {
        start();
        write("packs/a.zip", pack("{\"id\":\"t:a\"}", "t:a"));
        // The count is 2 packs and 3 items: a.zip's t:a plus the starter's two, with t:a expected
        // ahead of the starter's items in the list.
        assertPrinted(run("fi reload", "fi list"), "Loaded 3 custom items from 2 packs", "[console] Packs validated and loaded.", "[console] t:a, caltalin_items:dungeon_key");
        // A broken pack fails the whole reload, and status must still name the 3 items and 2 packs
        // from before.
        write("packs/b.zip", "broken".getBytes());
        assertPrinted(run("fi reload", "fi status"), "Previous registry retained", "[console] ForgeItems: 3 items; packs: a.zip, zz-forgeitems-starter.zip");
    }

    @Test void giveClampsTheAmountDropsTheOverflowAndExplainsMistakes() throws Exception {
        // Amounts are clamped to the stack range: 100 keys give 64, TRIPWIRE_HOOK's max stack, in
        // slot 0; 0 chests give 1 in slot 1.
        assertPrinted(start("join Ann", "fi give Ann key 100", "fi give Ann chest 0", "inv Ann"),
            "0: TRIPWIRE_HOOK x64 name=\"Dungeon Key\" model=caltalin_items:dungeon_key forgeitems:item_id=caltalin_items:dungeon_key", "1: CHEST x1 name=\"Loot Chest\"");
        // Stone in slots 2 to 35 leaves no room, since slot 0 holds a full stack of keys, so 5
        // more keys must be dropped.
        for (int slot = 2; slot < 36; slot++) server.getPlayerExact("Ann").getInventory().setItem(slot, new ItemStack(Material.STONE));
        // Then each mistake in turn: an unknown id, an offline player, a missing item id (usage
        // line), and a non-number amount, reported with the parse error's text.
        assertPrinted(run("fi give Ann key 5", "fi give Ann nope", "fi give Bob key", "fi give Ann", "fi give Ann key lots"), "Dropped TRIPWIRE_HOOK x5 name=\"Dungeon Key\"",
            "[Ann] Unknown custom item: nope", "[console] Player must be online.", "[console] /fi give <player> <item-id> [amount]", "[console] ForgeItems: For input string: \"lots\"");
    }

    @Test void bindSavesTheDesignThatKeyAndChestFollow() throws Exception {
        // Binding the key to the loot chest must save key: in config.yml and make
        // createItem("key") a CHEST.
        assertPrinted(start("fi bind key caltalin_items:loot_chest"), "[console] Dungeon key visual set to caltalin_items:loot_chest.");
        assertTrue(Files.readString(data("config.yml")).contains("key: caltalin_items:loot_chest"));
        assertEquals(Material.CHEST, plugin.createItem("key").getType());
        // vanilla means no custom key item, so createItem gives null.
        run("fi bind key vanilla");
        assertNull(plugin.createItem("key"));
        // Splitting on the usage text counts how often it was printed: both an unknown target
        // (door) and an unknown id (nope) print it, giving 3 parts and a count of 2.
        assertEquals(2, run("fi bind door auto", "fi bind key nope").split("/fi bind <key\\|chest> <auto\\|vanilla\\|installed-item-id>", -1).length - 1);
    }

    @Test void everySubcommandAndCompletionNeedsTheAdminPermission() throws Exception {
        // Bob is not op, so he is refused; only one refusal message and the empty completion list
        // are checked.
        assertPrinted(start("join Bob", "as Bob fi list", "as Bob fi", "tab Bob fi "), "[Bob] You do not have permission.", "completions: []");
    }

    @Test void tabCompletesSubcommandsBindValuesPlayersAndIds() throws Exception {
        // Completion ignores case ("B" gives browse and bind) and a leading slash. Bind values
        // list auto, vanilla, then installed ids. give completes online players, then ids by
        // prefix.
        assertPrinted(start("join Ann", "tab console fi B", "tab console fi bind ", "tab console fi bind key ", "tab console fi give ", "tab console /fi give Ann caltalin_items:d"),
            "completions: [browse, bind]", "completions: [key, chest]", "completions: [auto, vanilla, caltalin_items:dungeon_key, caltalin_items:loot_chest]",
            "completions: [Ann]", "completions: [caltalin_items:dungeon_key]");
    }

    @Test void menusBrowseGiveRestyleAndChooseDesigns() throws Exception {
        write("packs/gear.zip", gear());
        // The 46 bare definitions u:i0 to u:i45 add enough items that the All view needs a second
        // page.
        List<String> many = new ArrayList<>(); for (int i = 0; i < 46; i++) { many.add("assets/u/items/i" + i + ".json"); many.add(DEF); }
        write("packs/many.zip", zip(many.toArray()));
        // Clicks name slots of the open menu, and the expected titles show which view each click
        // opened; for example, slot 12 of the main menu opens Weapons.
        assertPrinted(start("join Ann", "op Ann", "as Ann fi", "click Ann 12"), "Ann opens \"ForgeItems · Custom Items\"", "Ann opens \"ForgeItems · Weapons\"", "0: DIAMOND_SWORD x1 name=\"Sword\"");
        assertPrinted(run("click Ann 0"), "Ann opens \"ForgeItems · Sword · 1\"", "0: DIAMOND_SWORD x1 name=\"Sword\" lore=[t:sword, Click for item options]");
        // Each run here starts with slot 49 and then picks a category; with no tool in any pack,
        // the tools view shows a placeholder.
        assertPrinted(run("click Ann 49", "click Ann 14"), "No tools installed yet");
        assertPrinted(run("click Ann 49", "click Ann 22"), "0: NETHERITE_HELMET x1 name=\"Helmet\"");
        assertPrinted(run("click Ann 49", "click Ann 16"), "\"ForgeItems · Other · 1\"", "POTION x1 name=\"Swift\"");
        // The addon view lists gear.zip as a book with its 3 items, and clicking it opens that
        // addon's items.
        assertPrinted(run("click Ann 49", "click Ann 29", "click Ann 0"), "0: BOOK x1 name=\"gear.zip\" lore=[3 items, Click to browse this addon]", "\"ForgeItems · Addon · 1\"");
        String page = run("click Ann 49", "click Ann 31", "click Ann 52");
        // Page 2 of All starts with u:i6 in slot 0 and shows a previous-page arrow in slot 46.
        assertPrinted(page, "\"ForgeItems · All · 2\"", "0: PAPER x1 name=\"u:i6\"", "46: ARROW x1 name=\"Previous page\"");
        // Picks u:i6 and applies its look to the held stone, which stays STONE but gains u:i6's
        // model and item id tag.
        assertPrinted(run("click Ann 0", "click Ann 20", "hold Ann stone", "click Ann 24", "inv Ann"), "\"ForgeItems · Item Options\"", "[Ann] Appearance applied.",
            "main hand: STONE x1 model=u:i6 forgeitems:item_id=u:i6");
        // Slot 30 binds u:i6 as the key design, and the key choice button then shows it as
        // current.
        assertPrinted(run("click Ann 30"), "[Ann] Dungeon key appearance updated.", "lore=[Current: u:i6, Choose an installed key design]");
        // The chooser pages set the key back to vanilla, give the chest t:ruby_helmet and return
        // the key to auto; every click and drag in these menus is cancelled.
        assertPrinted(run("click Ann 20", "click Ann 51"), "\"ForgeItems · Choose Key · 1\"", "lore=[Current: vanilla, Choose an installed key design]");
        assertPrinted(run("click Ann 24", "click Ann 50", "click Ann 1"), "\"ForgeItems · Choose Chest · 1\"", "lore=[Current: t:ruby_helmet, Choose an installed chest design]");
        assertPrinted(run("click Ann 20", "click Ann 47", "drag Ann"), "lore=[Current: auto, Choose an installed key design]", "click cancelled", "drag cancelled");
        // From the main menu, the pack request and reload buttons run, and the last click closes
        // the inventory.
        assertPrinted(run("click Ann 49", "click Ann 33", "click Ann 12", "click Ann 50", "click Ann 53"), "[Ann] Pack request sent", "[Ann] Packs validated and loaded.", "Ann closes the inventory");
    }

    @Test void itemApiBuildsTaggedItemsThatFollowTheConfig() throws Exception {
        write("packs/gear.zip", gear());
        write("packs/cape.zip", pack("{\"id\":\"c:cape\",\"role\":\"cape\",\"equipment_model\":\"c:silk\"}", "c:cape", "assets/c/equipment/silk.json"));
        start("join Ann", "fi give Ann c:cape");
        // Items are compared through their ItemStack text: display name, model, the
        // forgeitems:item_id tag, and the potion type or the equippable slot with its equipment
        // model.
        assertEquals("POTION x1 name=\"Swift\" model=t:swift forgeitems:item_id=t:swift potion=SWIFTNESS", plugin.createItem("t:swift").toString());
        assertEquals("NETHERITE_HELMET x1 name=\"Ruby Helmet\" model=t:ruby_helmet forgeitems:item_id=t:ruby_helmet equippable=HEAD/t:ruby", plugin.createItem("t:ruby_helmet").toString());
        // A cape item must make createItem throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> plugin.createItem("c:cape"));
        // The chest has an open model, caltalin_items:loot_chest_open; the key has none, so
        // createOpenItem gives null.
        assertEquals("CHEST x1 name=\"Loot Chest\" model=caltalin_items:loot_chest_open forgeitems:item_id=caltalin_items:loot_chest", plugin.createOpenItem("chest").toString());
        assertNull(plugin.createOpenItem("key"));
        ItemStack stone = new ItemStack(Material.STONE);
        // Air and an unknown id are refused; decorating the stone changes that same stack, as its
        // text then shows.
        assertFalse(plugin.decorateItem(new ItemStack(Material.AIR), "key") || plugin.decorateItem(stone, "nope"));
        assertTrue(plugin.decorateItem(stone, "key") && plugin.hasModel("t:sword") && plugin.getItemIds().contains("c:cape"));
        assertEquals("STONE x1 model=caltalin_items:dungeon_key forgeitems:item_id=caltalin_items:dungeon_key", stone.toString());
    }
}
