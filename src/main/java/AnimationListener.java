/**
 * Callback that receives an Animation and an integer event code from it.
 */
public interface AnimationListener {
    void onAnimationEnd(Animation ani, int event);
}
