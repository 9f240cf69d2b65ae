/*
 * Sits in package mirage so it can read the package-access button fields of
 * MirageGraphics.CanvasToolBar and return them to code in other packages. Each getter reads its
 * field when called.
 */
package mirage;

import javax.swing.JButton;

/**
 * Hands out the buttons of a canvas tool bar, which keeps them in package fields.
 */
public class CanvasToolBarExposer {

	public
	CanvasToolBarExposer(MirageGraphics.CanvasToolBar toolBar) {
		_toolBar = toolBar;
	}

	public JButton
	getEnlargeButton() {
		return _toolBar._enlargeButton;
	}

	public JButton
	getReduceButton() {
		return _toolBar._reduceButton;
	}

	public JButton
	getBoxButton() {
		return _toolBar._boxButton;
	}

	protected MirageGraphics.CanvasToolBar _toolBar;
}
