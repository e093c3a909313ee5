/*
 * Merges item pack archives into one in-memory registry of items and assets, then writes a single
 * resource pack ZIP from it. Each add call unpacks an archive and reads item rows from one of
 * three places: a forgeitems.json manifest, a catalog.json array, or the item definition paths
 * themselves. It then checks every row's models and equipment against the archive's files, along
 * with ID clashes, asset collisions and the 128 MiB budget. Only after all checks pass does it
 * change items, assets, itemSources and sources, so a failed add leaves the registry unchanged.
 * writePack later writes out everything the add calls have built up.
 */
package com.caltalin.items;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Canonical, deterministic in-memory pack built atomically from all inputs. */
public final class PackRegistry {
    /**
     * Empty strings mark absent fields; equipment holds either an equipment asset ID or the marker
     * "item", which skips the equipment file check.
     */
    public record Item(String id, String name, String material, String model, String role, String openModel, String potion, String equipment) {}
    private final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    /**
     * Sorted by path, so writePack emits entries in the same order for the same inputs.
     */
    private final TreeMap<String, byte[]> assets = new TreeMap<>();
    private final List<String> sources = new ArrayList<>();
    /**
     * Maps each item ID to the source label of the add call that contributed it.
     */
    private final Map<String, String> itemSources = new LinkedHashMap<>();
    /**
     * Caps a raw archive, its decompressed total and the combined stored asset bytes.
     */
    static final long LIMIT = 128L * 1024 * 1024;

    public Map<String, Item> items() { return Collections.unmodifiableMap(items); }
    public List<String> sources() { return List.copyOf(sources); }
    public String source(String id) { return itemSources.getOrDefault(id, ""); }
    /**
     * An exact ID match wins; otherwise the first item in insertion order whose role matches is
     * returned, so "helmet" yields the helmet of the earliest armor set added.
     */
    public Item resolve(String value) {
        if (value == null || value.equalsIgnoreCase("vanilla")) return null;
        Item exact = items.get(value); if (exact != null) return exact;
        for (Item item : items.values()) if (item.role().equals(value)) return item;
        return null;
    }

    public void add(String source, byte[] archive) throws IOException {
        // Gson accessors throw unchecked exceptions on missing keys or wrong types; these are
        // rethrown as IOException naming the source.
        try { addChecked(source, archive); } catch (RuntimeException e) { throw new IOException("Invalid pack data in " + source + ": " + e.getMessage(), e); }
    }
    private void addChecked(String source, byte[] archive) throws IOException {
        Map<String, byte[]> outer = readZip(archive);
        // With a nested resourcepack.zip, the manifests are still read from the outer archive, but
        // the files come from the inner one.
        Map<String, byte[]> files = outer.containsKey("resourcepack.zip") ? readZip(outer.get("resourcepack.zip")) : outer;
        LinkedHashMap<String, Item> incoming = new LinkedHashMap<>();
        if (outer.containsKey("forgeitems.json")) {
            JsonObject manifest = json(outer.get("forgeitems.json")).getAsJsonObject();
            if (manifest.get("schema").getAsInt() != 1) throw new IOException("Unsupported ForgeItems manifest schema");
            for (JsonElement row : manifest.getAsJsonArray("items")) {
                JsonObject o = row.getAsJsonObject(); String id = str(o, "id", "");
                put(incoming, new Item(id, str(o, "name", id), str(o, "material", "PAPER"), str(o, "model", id), str(o, "role", ""), str(o, "open_model", ""), str(o, "potion", ""), str(o, "equipment_model", "")));
            }
        } else if (outer.containsKey("catalog.json") && json(outer.get("catalog.json")).isJsonArray()) {
            for (JsonElement row : json(outer.get("catalog.json")).getAsJsonArray()) {
                JsonObject o = row.getAsJsonObject(); String rawModel = str(o, "model", "");
                if (str(o, "kind", "").equals("armor_set")) {
                    String asset = str(o, "equipment_asset", ""); if (!validId(asset)) throw new IOException("Invalid armor equipment asset");
                    // For example, asset "caltalin_items:ruby" yields
                    // "caltalin_items:ruby_helmet" through "ruby_boots", with materials
                    // NETHERITE_HELMET and so on. The helmet gets the "item" equipment marker, and
                    // the other pieces point at the asset.
                    for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) { String pieceId = asset + "_" + piece; put(incoming, new Item(pieceId, str(o, "name", asset) + " " + piece, "NETHERITE_" + piece.toUpperCase(Locale.ROOT), pieceId, piece, "", "", piece.equals("helmet") ? "item" : asset)); }
                } else {
                    // A model "ns:item/foo" becomes the ID "ns:foo"; without a colon, the row's
                    // "id" is placed under caltalin_items.
                    String id = rawModel.contains(":") ? rawModel.replace(":item/", ":") : "caltalin_items:" + str(o, "id", "");
                    // Only chests get an open model, named by adding "_open" to the ID, and that
                    // model must also exist.
                    String kind = str(o, "kind", ""); String open = kind.equals("chest") ? id + "_open" : "";
                    put(incoming, new Item(id, str(o, "name", id), str(o, "base_item", str(o, "base", "paper")).toUpperCase(Locale.ROOT), id, kind, open, str(o, "potion", ""), ""));
                }
            }
        } else for (String path : files.keySet()) if (path.matches("assets/[a-z0-9_.-]+/items/[a-z0-9_./-]+\\.json")) { String[] p = path.split("/", 4); String id = p[1] + ":" + p[3].substring(0, p[3].length() - 5); put(incoming, new Item(id, id, "PAPER", id, "", "", "", "")); }
        // Every row source above has to produce at least one item. In the path fallback, each
        // assets/<ns>/items/<path>.json becomes a PAPER item whose ID and model are both
        // "<ns>:<path>".
        if (incoming.isEmpty()) throw new IOException("No native item definitions or supported catalog found");
        // This validation pass runs before any field is touched.
        for (Item i : incoming.values()) {
            checkModel(i.model(), files); if (!i.openModel().isEmpty()) checkModel(i.openModel(), files);
            if (!i.equipment().isEmpty() && !i.equipment().equals("item")) { if (!validId(i.equipment())) throw new IOException("Invalid equipment asset: " + i.equipment()); String[] p = i.equipment().split(":", 2); if (!files.containsKey("assets/" + p[0] + "/equipment/" + p[1] + ".json")) throw new IOException("Missing equipment asset: " + i.equipment()); }
            if (items.containsKey(i.id())) throw new IOException("Duplicate item ID: " + i.id());
        }
        // The running total starts from assets already stored. Only paths not yet present add
        // their length, because byte-identical repeats are allowed and already counted.
        long total = assets.values().stream().mapToLong(a -> a.length).sum();
        for (Map.Entry<String, byte[]> entry : files.entrySet()) if (entry.getKey().startsWith("assets/")) {
            String name = entry.getKey(); byte[] existing = assets.get(name);
            if (name.startsWith("assets/forgehud/")) throw new IOException("Use ForgeHUD's own pack separately; refusing HUD asset override: " + name);
            if (existing != null && !Arrays.equals(existing, entry.getValue())) throw new IOException("Asset collision: " + name);
            if (existing == null) { total += entry.getValue().length; }
        }
        if (total > LIMIT) throw new IOException("Combined pack exceeds 128 MiB");
        // Commit point: nothing above has modified state, so an exception leaves the registry as
        // it was.
        files.forEach((name, bytes) -> { if (name.startsWith("assets/")) assets.put(name, bytes); });
        items.putAll(incoming); incoming.keySet().forEach(id -> itemSources.put(id, source)); sources.add(source);
    }

    private static void put(Map<String, Item> target, Item item) throws IOException {
        // Names may hold at most 160 characters.
        if (!validId(item.id()) || !validId(item.model()) || item.name().length() > 160) throw new IOException("Invalid item ID/model/name: " + item.id());
        if (target.putIfAbsent(item.id(), item) != null) throw new IOException("Duplicate item ID in pack: " + item.id());
    }
    /**
     * The value must be lowercase "namespace:path" with no ".." anywhere. "ns:items/a.b" passes,
     * while "NS:a" and "ns:a/../b" fail.
     */
    public static boolean validId(String id) { return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && !id.contains(".."); }
    private static void checkModel(String id, Map<String, byte[]> files) throws IOException {
        if (!validId(id)) throw new IOException("Invalid model ID: " + id); String[] p = id.split(":", 2);
        // The model must have a definition file assets/<ns>/items/<path>.json whose "model" member
        // is a JSON object.
        byte[] definition = files.get("assets/" + p[0] + "/items/" + p[1] + ".json"); if (definition == null) throw new IOException("Missing item definition: " + id);
        JsonElement parsed = json(definition); if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("model") || !parsed.getAsJsonObject().get("model").isJsonObject()) throw new IOException("Invalid native item definition: " + id);
    }

    static Map<String, byte[]> readZip(byte[] data) throws IOException {
        if (data.length > LIMIT) throw new IOException("Archive exceeds 128 MiB");
        Map<String, byte[]> result = new TreeMap<>(); long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Absolute paths, backslashes, drive-style colons and ".." segments are all
                // rejected before any entry is stored.
                String name = entry.getName(); if (name.startsWith("/") || name.contains("\\") || name.contains(":") || Arrays.asList(name.split("/", -1)).contains("..")) throw new IOException("Unsafe ZIP path: " + name);
                // Directories are skipped before the count, so only file entries count toward the
                // 16000 cap.
                if (entry.isDirectory()) continue; if (result.size() >= 16000) throw new IOException("Too many archive entries");
                // Reading one byte past 32 MiB flags an oversized entry without reading the whole
                // stream.
                byte[] bytes = zip.readNBytes(32 * 1024 * 1024 + 1); total += bytes.length; if (bytes.length > 32 * 1024 * 1024 || total > LIMIT) throw new IOException("Archive decompression limit exceeded");
                if (result.putIfAbsent(name, bytes) != null) throw new IOException("Duplicate ZIP path: " + name);
            }
        }
        if (result.isEmpty()) throw new IOException("Empty or invalid ZIP");
        return result;
    }

    public void writePack(Path output) throws IOException {
        // The temp file sits in the target directory, so the final move stays on the same
        // filesystem; it is deleted if writing fails.
        Files.createDirectories(output.getParent()); Path temporary = Files.createTempFile(output.getParent(), "forgeitems-", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
            // pack.mcmeta is written first, then the assets in sorted order.
            write(zip, "pack.mcmeta", "{\"pack\":{\"min_format\":[75,0],\"max_format\":[75,0],\"description\":\"ForgeItems — installed custom items\"}}".getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> entry : assets.entrySet()) write(zip, entry.getKey(), entry.getValue());
        } catch (IOException e) { Files.deleteIfExists(temporary); throw e; }
        Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
    }
    /**
     * A fixed timestamp of 0 makes the output bytes depend only on the entry names, their contents
     * and their order.
     */
    private static void write(ZipOutputStream zip, String name, byte[] bytes) throws IOException { ZipEntry e = new ZipEntry(name); e.setTime(0); zip.putNextEntry(e); zip.write(bytes); zip.closeEntry(); }
    private static JsonElement json(byte[] bytes) throws IOException { try { return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)); } catch (RuntimeException e) { throw new IOException("Invalid JSON", e); } }
    /**
     * getAsString throws on objects or arrays; add turns that into an IOException.
     */
    private static String str(JsonObject o, String key, String fallback) { return o.has(key) ? o.get(key).getAsString() : fallback; }
}
