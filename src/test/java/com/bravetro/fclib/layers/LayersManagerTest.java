/*
 * Drives one LayersManager per test and checks its id numbering, position lookups and the
 * visibility split around the active layer. It also covers moves, removals, a save and load round
 * trip including unparseable state, and the order of listener events. Each test starts from
 * loadState(null), which gives a single starting layer at position 0.
 */
package com.bravetro.fclib.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayersManagerTest {

    /**
     * Reduces layers to their ids in list order, so two lists compare by identity and order rather
     * than by Layer equality.
     */
    private static List<Integer> ids(List<Layer> layers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Layer layer : layers) {
            ids.add(layer.id);
        }
        return ids;
    }

    @Test
    public void idsPositionsAndActiveLayerAfterRemoval() {
        LayersManager manager = new LayersManager();
        manager.loadState(null);
        int bottom = manager.getLayerId(0);
        manager.addLayer("Middle", true, false, 1f);
        manager.addLayer("Top", true, false, 1f);
        int middle = manager.getLayerId(1);
        int top = manager.getLayerId(2);
        // Ids are positive and grow with each add, so the newest layer has the highest id.
        assertTrue(bottom >= 1 && middle > bottom && top > middle);
        // A newly added layer becomes the active one.
        assertEquals(top, manager.getActiveLayerId());
        // Lookups out of range do not throw: position 3 of three layers gives an id of 0 or less,
        // and an unknown id gives -1.
        assertTrue(manager.getLayerId(3) <= 0);
        assertEquals(-1, manager.getLayerNumber(99));
        // An out-of-range position yields a placeholder layer with id 0 rather than null.
        assertEquals(0, manager.getLayerByPosition(7).id);

        manager.setLayerVisible(bottom, false);
        manager.setActiveLayer(middle);
        // With bottom hidden and middle active, the visible layers are positions 1 and 2. Nothing
        // visible lies below the active layer, and only top lies above it.
        assertEquals(ids(manager.getLayers()).subList(1, 3), ids(manager.getVisibleLayers()));
        assertTrue(manager.getBottomVisibleLayers().isEmpty());
        assertEquals(java.util.Collections.singletonList(top), ids(manager.getTopVisibleLayers()));

        // Moving position 2 to 0 puts top at the bottom, while target position 3 with three layers
        // is out of range and is refused.
        assertTrue(manager.moveLayer(2, 0));
        assertEquals(0, manager.getLayerNumber(top));
        assertFalse(manager.moveLayer(0, 3));

        // Removing the active layer leaves two layers and hands the active role to one of those
        // that remain.
        manager.removeLayer(middle);
        assertEquals(2, manager.getLayersCount());
        assertTrue(manager.getActiveLayerId() == top || manager.getActiveLayerId() == bottom);
        manager.addLayer("New", true, false, 1f);
        // The new id exceeds every earlier one, so the removed middle id is not reused.
        assertTrue(manager.getActiveLayerId() > top);
        assertFalse(manager.removeLayer(middle));
    }

    @Test
    public void stateRoundTripAndUnreadableState() {
        LayersManager manager = new LayersManager();
        manager.loadState(null);
        // A hidden, locked, half-opaque layer shows whether every property survives the round
        // trip.
        manager.addLayer("Ink", false, true, 0.5f);
        int ink = manager.getActiveLayerId();
        // The active layer is switched back to the first layer so the restore must carry an active
        // id that is not the last added.
        manager.setActiveLayer(manager.getLayerId(0));

        LayersManager restored = new LayersManager();
        restored.loadState(manager.saveState());
        assertEquals(2, restored.getLayersCount());
        assertEquals(manager.getActiveLayerId(), restored.getActiveLayerId());
        Layer layer = restored.getLayerById(ink);
        assertEquals("Ink", layer.name);
        assertFalse(layer.visible);
        assertTrue(layer.locked);
        assertEquals(0.5f, layer.opacity, 0.0001f);
        restored.addLayer("Next", true, false, 1f);
        // The id counter is restored too: the next id still exceeds ink.
        assertTrue(restored.getActiveLayerId() > ink);

        LayersManager broken = new LayersManager();
        // Unparseable state falls back to one default layer with a positive id instead of failing.
        broken.loadState("not json");
        assertEquals(1, broken.getLayersCount());
        assertTrue(broken.getActiveLayerId() >= 1);
    }

    @Test
    public void listenersGetEachChangeThenTheBatchFlags() {
        LayersManager manager = new LayersManager();
        final List<String> events = new ArrayList<String>();
        manager.addOnLayersManagerListener(new LayersManager.OnLayersManagerListener() {
            @Override
            public void onPreLayerChanges(LayersManager m) {
                events.add("pre");
            }

            @Override
            public void onPostLayerChanges(LayersManager m, int flags) {
                events.add("post " + flags);
            }

            @Override
            public void onLayerChanged(LayersManager m, int layerId, int flags) {
                events.add(layerId + ":" + flags);
            }
        });
        // The listener is registered before loadState so the load itself is reported as a batch.
        manager.loadState(null);
        int first = manager.getActiveLayerId();
        manager.addLayer("Two", true, false, 1f);
        int second = manager.getActiveLayerId();
        manager.removeLayer(second);
        // Runs the main looper so any callbacks posted there are delivered before the events are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // A batch's post flags are the OR of the flags of its per-layer events.
        int loaded = LayersManager.FLAG_LAYERS_STATE_LOADED | LayersManager.FLAG_LAYER_ACTIVE_UPDATED;
        int added = LayersManager.FLAG_LAYER_ADDED | LayersManager.FLAG_LAYER_ACTIVE_UPDATED;
        int removed = LayersManager.FLAG_LAYER_REMOVED | LayersManager.FLAG_LAYER_ACTIVE_UPDATED;
        List<String> expected = new ArrayList<String>();
        // Each call is one batch of pre, then per-layer events, then post. The add reports ADDED
        // and ACTIVE_UPDATED as two events on the new layer. The remove reports REMOVED on second
        // and ACTIVE_UPDATED on first.
        java.util.Collections.addAll(expected, "pre", first + ":" + loaded, "post " + loaded,
                "pre", second + ":" + LayersManager.FLAG_LAYER_ADDED, second + ":" + LayersManager.FLAG_LAYER_ACTIVE_UPDATED, "post " + added,
                "pre", second + ":" + LayersManager.FLAG_LAYER_REMOVED, first + ":" + LayersManager.FLAG_LAYER_ACTIVE_UPDATED, "post " + removed);
        assertEquals(expected, events);
    }
}
