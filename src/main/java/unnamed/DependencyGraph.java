package unnamed;

import android.support.v4.util.Pools;
import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Directed graph whose edges run from a node to the nodes it depends on. topologicalSort puts
 * dependencies before their dependents.
 */
public final class DependencyGraph<T> {
    private final Pools.Pool<ArrayList<T>> listPool = new Pools.SimplePool<ArrayList<T>>(10);
    /**
     * Maps each node to the list of nodes it depends on.
     */
    private final SimpleArrayMap<T, ArrayList<T>> edges = new SimpleArrayMap<T, ArrayList<T>>();
    /**
     * List of nodes rebuilt by {@link #topologicalSort()}.
     */
    private final ArrayList<T> sortedResult = new ArrayList<T>();
    /**
     * Used during the topological sort to mark the nodes
     * currently being visited.
     */
    private final HashSet<T> visiting = new HashSet<T>();

    /**
     * Depth-first visit that adds a node only after all its dependencies. With A→B and B→C the
     * result is C, B, A. Reaching a node still in visiting means a cycle and throws.
     */
    private void visit(T node, ArrayList<T> sorted, HashSet<T> visiting) {

        if (sorted.contains(node)) {
            return;
        }

        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        visiting.add(node);

        final ArrayList<T> dependencies = edges.get(node);
        if (dependencies != null) {
            for (int i = 0, count = dependencies.size(); i < count; i++) {
                T dependency = dependencies.get(i);
                visit(dependency, sorted, visiting);
            }
        }

        // Unmarking after the children lets a shared dependency be reached again by another path.
        // The sorted check then skips it.
        visiting.remove(node);
        sorted.add(node);
    }

    private void recycleList(ArrayList<T> list) {
        list.clear();
        listPool.release(list);
    }

    private ArrayList<T> acquireList() {
        ArrayList<T> list = listPool.acquire();
        if (list == null) {
            list = new ArrayList<T>();
        }
        return list;
    }


    /**
     * Hands every dependency list back for reuse before dropping all nodes. Nodes with no
     * dependencies hold null and are skipped.
     */
    public void clear() {

        int size = edges.size();

        for (int i = 0; i < size; i++) {
            ArrayList<T> dependencies = edges.valueAt(i);
            if (dependencies != null) {
                recycleList(dependencies);
            }
        }

        edges.clear();
    }


    /**
     * A new node maps to null rather than an empty list. Adding an existing node is ignored and
     * keeps its edges.
     */
    public void addNode(T node) {
        if (!edges.containsKey(node)) {
            edges.put(node, null);
        }
    }

    /**
     * Both ends must be added as nodes first. A duplicate edge is stored twice, and an edge from a
     * node to itself makes the sort throw.
     */
    public void addEdge(T node, T dependency) {
        if (!edges.containsKey(node) || !edges.containsKey(dependency)) {
            throw new IllegalArgumentException("All nodes must be present in the graph before being added as an edge");
        }

        ArrayList<T> nodeDependencies = edges.get(node);
        if (nodeDependencies == null) {
            nodeDependencies = acquireList();
            edges.put(node, nodeDependencies);
        }

        nodeDependencies.add(dependency);
    }


    /**
     * Returns the same list instance every call, overwritten by the next sort. A cycle throws and
     * leaves it partly filled, which is why both sets are cleared first.
     */
    public ArrayList<T> topologicalSort() {
 
        sortedResult.clear();
        visiting.clear();

        // We need to visit all nodes

        for (int i = 0, count = edges.size(); i < count; i++) {
            // Every node is used as a starting point, so nodes unreachable from others are still
            // included.
            visit(edges.keyAt(i), sortedResult, visiting);
        }

        return sortedResult;
    }

    public boolean containsNode(T node) {
        return edges.containsKey(node);
    }

    /**
     * Null when the node has no dependencies or is not in the graph.
     */
    public List getDependencies(T node) {
        return edges.get(node);
    }


    /**
     * Returns null, not an empty list, when nothing depends on the node.
     */
    public List getDependents(T node) {
        ArrayList<T> result = null;
        for (int i = 0, count = edges.size(); i < count; i++) {
            final ArrayList<T> dependencies = edges.valueAt(i);
            if (dependencies != null && dependencies.contains(node)) {
                if (result == null) {
                    result = new ArrayList<T>();
                }
                result.add(edges.keyAt(i));
            }
        }
        return result;
    }

    /**
     * Returns true if any node in the graph depends on the given node.
     * Returns false otherwise.
     */
    public boolean isDependency(T node) {
        for (int i = 0, count = edges.size(); i < count; i++) {
            final ArrayList<T> dependencies = edges.valueAt(i);
            if (dependencies != null && dependencies.contains(node)) {
                return true;
            }
        }
        return false;
    }
}
