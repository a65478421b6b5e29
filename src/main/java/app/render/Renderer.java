package app.render;

/**
 * A renderer that is started, given the sample range to show, and ended.
 */
public interface Renderer {
    void start();

    void setRange(long start, long length);

    void end();
}
