package com.bravetro.fclib.layers;

/**
 * Data of one layer, as handed out by {@link LayersManager}.
 */
public class Layer {
    public int id;
    public String name;
    public boolean visible;
    public boolean locked;
    public float opacity;

    public Layer() {
    }

    /**
     * Gets a copy of current layer data.
     */
    public Layer copy() {
        Layer layer = new Layer();
        layer.id = id;
        layer.name = name;
        layer.visible = visible;
        layer.locked = locked;
        layer.opacity = opacity;
        return layer;
    }
}
