/*
 * Tests PackRegistry on in-memory ZIPs. add() takes a source name and bytes; items() and source()
 * expose what was read; sources() lists accepted packs in add order; writePack() writes the merged
 * pack. Its zip and pack builders and DEF are shared with ForgeItemsPluginTest. A rejected pack
 * must leave the items, the sources and the written bytes unchanged.
 */
package com.caltalin.items;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackRegistryTest {
    /**
     * The smallest item definition the tests use, pointing at the vanilla stick model.
     */
    static final String DEF = "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:item/stick\"}}";

    /** A ZIP of path, content pairs; a content is text or bytes. */
    static byte[] zip(Object... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing before toByteArray writes the ZIP's central directory; bytes taken inside the
        // block would be an unfinished archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException,
            // and a non-String path throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) pairs[i]));
                // Strings are stored as UTF-8 and byte arrays as they are, which lets one ZIP be
                // nested inside another.
                zip.write(pairs[i + 1] instanceof byte[] raw ? raw : ((String) pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A schema 1 pack with these manifest rows, an item definition for each id and "{}" for each other path given. */
    static byte[] pack(String rows, String... ids) throws IOException {
        List<String> pairs = new ArrayList<>(List.of("forgeitems.json", "{\"schema\":1,\"items\":[" + rows + "]}"));
        for (String id : ids) {
            // An id such as t:wand becomes assets/t/items/wand.json holding DEF; an id without a
            // colon fails on parts[1] unless it starts with assets/.
            String[] parts = id.split(":", 2);
            pairs.addAll(id.startsWith("assets/") ? List.of(id, "{}") : List.of("assets/" + parts[0] + "/items/" + parts[1] + ".json", DEF));
        }
        // A String[] passed to zip's Object... parameter is used as the varargs array itself, so
        // each path and each content is a separate pair element.
        return zip(pairs.toArray(String[]::new));
    }

    @Test void readsManifestCatalogAndBareDefinitionsAndNestedPacks() throws IOException {
        PackRegistry registry = new PackRegistry();
        // Manifest fields absent from a row come back as empty strings in the Item, as the
        // expected record shows.
        registry.add("manifest.zip", pack("{\"id\":\"t:wand\",\"name\":\"Wand\",\"material\":\"STICK\",\"role\":\"staff\",\"potion\":\"swiftness\"}", "t:wand"));
        // A catalog armor_set named Ruby expands to four NETHERITE pieces named "Ruby helmet" and
        // so on. A chest entry makes t:crate, with t:crate_open as its open model.
        registry.add("catalog.zip", zip("catalog.json", "[{\"kind\":\"armor_set\",\"name\":\"Ruby\",\"equipment_asset\":\"t:ruby\"},{\"kind\":\"chest\",\"model\":\"t:item/crate\",\"base_item\":\"chest\"}]",
            "assets/t/equipment/ruby.json", "{}", "assets/t/items/ruby_helmet.json", DEF, "assets/t/items/ruby_chestplate.json", DEF, "assets/t/items/ruby_leggings.json", DEF,
            "assets/t/items/ruby_boots.json", DEF, "assets/t/items/crate.json", DEF, "assets/t/items/crate_open.json", DEF));
        // A bare definition with no manifest gets its id as name and PAPER as material.
        registry.add("bare.zip", zip("assets/u/items/gem.json", DEF));
        // A resourcepack.zip inside a ZIP is read too, and its items are credited to the outer
        // source name.
        registry.add("nested.zip", zip("resourcepack.zip", zip("assets/v/items/orb.json", DEF)));
        assertEquals(List.of("manifest.zip", "catalog.zip", "bare.zip", "nested.zip"), registry.sources());
        assertEquals(new PackRegistry.Item("t:wand", "Wand", "STICK", "t:wand", "staff", "", "swiftness", ""), registry.items().get("t:wand"));
        assertEquals(new PackRegistry.Item("t:ruby_helmet", "Ruby helmet", "NETHERITE_HELMET", "t:ruby_helmet", "helmet", "", "", "item"), registry.items().get("t:ruby_helmet"));
        assertEquals(new PackRegistry.Item("t:ruby_boots", "Ruby boots", "NETHERITE_BOOTS", "t:ruby_boots", "boots", "", "", "t:ruby"), registry.items().get("t:ruby_boots"));
        assertEquals(new PackRegistry.Item("t:crate", "t:crate", "CHEST", "t:crate", "chest", "t:crate_open", "", ""), registry.items().get("t:crate"));
        assertEquals(new PackRegistry.Item("u:gem", "u:gem", "PAPER", "u:gem", "", "", "", ""), registry.items().get("u:gem"));
        assertEquals("nested.zip", registry.source("v:orb"));
        // The 8 items are the wand, four armor pieces, the crate, the gem and the orb; crate_open
        // is not an item of its own.
        assertEquals(8, registry.items().size());
    }

    @Test void rejectedPacksLeaveTheRegistryAsItWas(@TempDir Path dir) throws IOException {
        PackRegistry registry = new PackRegistry();
        registry.add("base.zip", pack("{\"id\":\"t:a\"}", "t:a", "assets/t/textures/a.txt"));
        // A snapshot of the written pack before the rejected adds, compared byte for byte at the
        // end.
        registry.writePack(dir.resolve("before.zip"));
        // i from 0 to 16000 gives 16001 empty entries, f0 to f16000.
        List<String> tooMany = new ArrayList<>(); for (int i = 0; i <= 16000; i++) { tooMany.add("f" + i); tooMany.add(""); }
        // Each case breaks one rule: for example, the colliding asset reuses base.zip's a.txt path
        // with other content, duplicate across reuses t:a, and the oversized entry is 32 MiB plus
        // one byte.
        Map<String, byte[]> rejected = Map.ofEntries(
            Map.entry("missing definition", pack("{\"id\":\"t:b\"}")),
            Map.entry("invalid definition", zip("forgeitems.json", "{\"schema\":1,\"items\":[{\"id\":\"t:b\"}]}", "assets/t/items/b.json", "{\"model\":\"x\"}")),
            Map.entry("missing equipment", pack("{\"id\":\"t:b\",\"role\":\"helmet\",\"equipment_model\":\"t:gone\"}", "t:b")),
            Map.entry("duplicate within", pack("{\"id\":\"t:b\"},{\"id\":\"t:b\"}", "t:b")),
            Map.entry("duplicate across", pack("{\"id\":\"t:a\"}", "t:a")),
            Map.entry("hud asset", pack("{\"id\":\"t:b\"}", "t:b", "assets/forgehud/x.json")),
            Map.entry("colliding asset", zip("assets/u/items/c.json", DEF, "assets/t/textures/a.txt", "other")),
            Map.entry("unsafe path", zip("assets/t/items/b.json", DEF, "../evil", "")),
            Map.entry("oversized entry", zip("assets/t/big.bin", "0".repeat(32 * 1024 * 1024 + 1))),
            Map.entry("too many entries", zip(tooMany.toArray(String[]::new))),
            Map.entry("unsupported schema", zip("forgeitems.json", "{\"schema\":2,\"items\":[]}")),
            Map.entry("no items", zip("readme.txt", "nothing")));
        for (Map.Entry<String, byte[]> pack : rejected.entrySet()) {
            // The case name is the failure message; every case is checked against the same base
            // state, since Map.ofEntries gives no set order.
            assertThrows(IOException.class, () -> registry.add(pack.getKey(), pack.getValue()), pack.getKey());
            assertEquals(List.of("t:a"), List.copyOf(registry.items().keySet()), pack.getKey());
            assertEquals(List.of("base.zip"), registry.sources(), pack.getKey());
        }
        registry.writePack(dir.resolve("after.zip"));
        // Equal bytes show that nothing from the rejected packs reached the output.
        assertArrayEquals(Files.readAllBytes(dir.resolve("before.zip")), Files.readAllBytes(dir.resolve("after.zip")));
    }

    @Test void writePackPutsMcmetaFirstAndRepeatsItsBytes(@TempDir Path dir) throws IOException {
        PackRegistry registry = new PackRegistry();
        registry.add("b.zip", zip("assets/z/items/b.json", DEF, "assets/a/items/a.json", DEF));
        registry.writePack(dir.resolve("one.zip"));
        registry.writePack(dir.resolve("two.zip"));
        byte[] one = Files.readAllBytes(dir.resolve("one.zip"));
        // Two writes of the same registry must give identical bytes.
        assertArrayEquals(one, Files.readAllBytes(dir.resolve("two.zip")));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("one.zip")))) { for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName()); }
        // pack.mcmeta comes first, then entries sorted by path: a's definition before z's, though
        // z's was added first.
        assertEquals(List.of("pack.mcmeta", "assets/a/items/a.json", "assets/z/items/b.json"), names);
    }
}
