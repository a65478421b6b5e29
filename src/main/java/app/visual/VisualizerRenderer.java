/*
 * Implements Renderer and its sample and canvas methods with bodies that each run throw null,
 * which raises a NullPointerException at the call site.
 */
package app.visual;

import android.graphics.Canvas;

import app.render.Renderer;

// Placeholder renderer: every operation throws.
public class VisualizerRenderer implements Renderer {

    @Override
    public void start() {
        throw null;
    }

    public void feedSamples(double[] data) {
        throw null;
    }

    public void render(Canvas canvas) {
        throw null;
    }

    @Override
    public void setRange(long start, long length) {
        throw null;
    }

    @Override
    public void end() {
        throw null;
    }
}
