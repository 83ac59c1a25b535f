/*
 * With nothing overridden, onComplete and onRefresh both return without effect.
 */
package callbacks;

/**
 * Told when a pending request finishes or is cancelled. onComplete falls through to onRefresh,
 * so overriding either one is enough.
 */
public interface RefreshListener {
    default void onComplete() {
        onRefresh();
    }

    default void onRefresh() {
    }
}
