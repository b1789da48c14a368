/**
 * Runnable that forwards its three stored fields to AppProps.performDeferred when run.
 */
public final class DeferredCall implements Runnable {
	int index;
	int count;
	boolean enabled;

	public final void run() {
		AppProps.performDeferred(this.index, this.count, this.enabled);
	}
}
