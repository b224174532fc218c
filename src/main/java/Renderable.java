/**
 * Declares callbacks that each receive the Sprite3 concerned: removal, model change, frame, tween,
 * value and pointer events.
 */
public interface Renderable {
    void onRemoved(Sprite3 sprite);

    void onModelChanged(Sprite3 sprite, Sprite model);

    boolean onFrame(Sprite3 sprite);

    boolean onTweenEvent(Sprite3 sprite, int kind, int state);

    void onEvent(Sprite3 sprite, int value);

    boolean onPointerEvent(Sprite3 sprite, int event, int x, int y);
}
