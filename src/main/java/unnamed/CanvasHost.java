package unnamed;

/**
 * What the engine asks of the phone's canvas.
 */
public interface CanvasHost {
	void setListener(CanvasListener listener);

	void repaint();

	void serviceRepaints();

	int getWidth();

	int getHeight();
}
