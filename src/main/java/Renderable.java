public interface Renderable {
    void initialize(Sprite3 sprite);

    void bindFrame(Sprite3 sprite, Sprite model);

    boolean isReady(Sprite3 sprite);

    boolean contains(Sprite3 sprite, int kind, int state);

    void setValue(Sprite3 sprite, int value);

    boolean hitTest(Sprite3 sprite, int event, int x, int y);
}
