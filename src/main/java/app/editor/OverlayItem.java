/*
 * Operations the editor applies to a placed item: select, scale, rotate, move.
 */
package app.editor;

public interface OverlayItem {

	void setItemSelected(boolean selected);
	void deselect();
	void scale(float scale);
	void scaleText(float scale);
	void rotate(float rotate);
	void setPosition(float x, float y);

}
