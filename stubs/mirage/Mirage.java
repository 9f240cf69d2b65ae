/*
 * Stands in for the host data-exploration program (its main class), which no registry serves.
 * Only what SloanMirage uses: the one main window.
 */
package mirage;

public class Mirage {
	public static MirageGraphics.MirageWindow window;
}
