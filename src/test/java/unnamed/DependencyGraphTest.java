/*
 * Tests DependencyGraph on a small diamond. An edge runs from a node to what it depends on, and a
 * topological sort lists dependencies before dependents. getDependents gives the reverse
 * direction, a cycle makes the sort throw, and clear() empties the graph for reuse.
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DependencyGraphTest {
    private DependencyGraph<String> graph;

    /** app needs ui and net, both need log; lonely stands alone. */
    @Before
    public void setUp() {
        graph = new DependencyGraph<String>();
        for (String node : new String[]{"app", "ui", "net", "log", "lonely"}) {
            graph.addNode(node);
        }
        graph.addEdge("app", "ui");
        graph.addEdge("app", "net");
        graph.addEdge("ui", "log");
        graph.addEdge("net", "log");
    }

    @Test
    public void sortPutsEveryNodeOnceAfterItsDependencies() {
        // Every node appears exactly once, including the unconnected one.
        List<String> sorted = graph.topologicalSort();
        assertEquals(new HashSet<String>(Arrays.asList("app", "ui", "net", "log", "lonely")), new HashSet<String>(sorted));
        assertEquals(5, sorted.size());
        assertTrue(sorted.indexOf("log") < sorted.indexOf("ui"));
        assertTrue(sorted.indexOf("log") < sorted.indexOf("net"));
        assertTrue(sorted.indexOf("ui") < sorted.indexOf("app"));
        assertTrue(sorted.indexOf("net") < sorted.indexOf("app"));
    }

    @Test
    public void dependentsAreTheNodesThatNeedIt() {
        assertEquals(new HashSet<String>(Arrays.asList("ui", "net")), new HashSet<Object>(graph.getDependents("log")));
        assertTrue(graph.isDependency("log"));
        // A node that no other node depends on yields null rather than an empty collection.
        assertNull(graph.getDependents("app"));
        assertFalse(graph.isDependency("app"));
    }

    @Test
    public void cycleThrowsAndClearedGraphStartsAfresh() {
        // Making log depend on app closes the loop app, ui, log, app.
        graph.addEdge("log", "app");
        try {
            graph.topologicalSort();
            fail("cycle not detected");
        } catch (RuntimeException e) {
            assertEquals("This graph contains cyclic dependencies", e.getMessage());
        }
        // clear() recycles the edge lists; a reused list must not bring old edges back.
        graph.clear();
        graph.addNode("a");
        graph.addNode("b");
        graph.addEdge("b", "a");
        // b depends on a, so a comes first.
        assertEquals(Arrays.asList("a", "b"), graph.topologicalSort());
        // b's dependencies hold only a, with none of the edges from before clear().
        assertEquals(Arrays.asList("a"), graph.getDependencies("b"));
    }
}
