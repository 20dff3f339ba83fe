// Stand-in for Minecraft's Identifier (intermediary class_2960): namespace and path.
package net.minecraft;

public final class class_2960 {
    private final String namespace, path;

    private class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }

    /** "ns:path", or "path" in the minecraft namespace. */
    public static class_2960 method_60654(String id) {
        // Nothing is validated here, whereas Minecraft's Identifier.of throws on characters ids
        // may not have and turns an empty namespace into minecraft.
        int i = id.indexOf(':');
        return i < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, i), id.substring(i + 1));
    }
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    /** The id, or null when it holds characters ids may not have (lower-case letters, digits, _ - . and / in the path). */
    public static class_2960 method_12829(String id) {
        class_2960 parsed = method_60654(id);
        return parsed.namespace.matches("[a-z0-9_.-]+") && parsed.path.matches("[a-z0-9_./-]+") ? parsed : null;
    }

    public String method_12832() { return path; }

    @Override public boolean equals(Object o) { return o instanceof class_2960 i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
