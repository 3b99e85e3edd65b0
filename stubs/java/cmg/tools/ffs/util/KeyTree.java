// Stand-in for the FFS host API: a tree of values keyed by AVP-code strings (the output variables).
package cmg.tools.ffs.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyTree<T> {
    private T value;
    private final Map<String, KeyTree<T>> children = new LinkedHashMap<String, KeyTree<T>>();

    // Stores the value under a dotted key path, e.g. "873.874.2".
    public void put(String path, T value) {
        KeyTree<T> tree = this;
        for (String key : path.split("\\."))
            tree = tree.children.computeIfAbsent(key, k -> new KeyTree<T>());
        tree.value = value;
    }

    // The value stored directly under the key, null when none.
    public T get(String key) {
        KeyTree<T> child = children.get(key);
        return child == null ? null : child.value;
    }

    // The subtree under the key, an empty tree when none (never null).
    public KeyTree<T> getSubTree(String key) {
        KeyTree<T> child = children.get(key);
        return child == null ? new KeyTree<T>() : child;
    }

    public boolean hasSubTree() {
        return !children.isEmpty();
    }

    public boolean isEmpty() {
        return value == null && children.isEmpty();
    }
}
