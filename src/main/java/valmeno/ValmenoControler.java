/*
 * Coordinates contour editing, keeping groups of 3D objects in a ValmenoModel that a
 * GroupListModel mirrors in a JList. Group 0 holds a cursor line, and later groups hold closed
 * curves, each linked to a background image by its user index. Selection state (current and
 * focused object and vertex) decides the colors and what the section canvas shows.
 * setCurrentObjectIndex syncs the section's background and transform to the chosen curve. The
 * class also draws all groups into other views, saves and loads the model with two views'
 * backgrounds in one file, builds image stacks, and skins groups of curves into meshes.
 */
package valmeno;

import ij.IJ;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.VolatileImage;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JList;

import valmeno.group.GroupCellRenderer;
import valmeno.group.GroupListModel;

import sos.awt.JImageCanvas;
import sos.awt.ScalableImage;
import sos.threedim.Curve3D;
import sos.threedim.Line3D;
import sos.threedim.Mesh;
import sos.threedim.Object3D;
import sos.threedim.TransformedView;
import sos.threedim.Vertex;
import sos.util.SortDouble;

public class ValmenoControler {

	/**
	 * Group 0 holds the cursor line as its object 0; object groups start at index 1.
	 */
	public static final int GROUP_CURSOR = 0;
	public static final int GROUP_FIRST = 1;

	/**
	 * One chooser shared by every instance and dialog, so it keeps its last folder across save,
	 * load and mesh export.
	 */
	private static JFileChooser chooser = new JFileChooser();

	private GroupListModel modelGroup;
	private JList groupList;
	private Line3D cursorPath;
	private ValmenoModel modelObjects;
	private ObjectColor objectColor;

	/**
	 * Object index -1 means no object is selected in the group.
	 */
	private int groupIndex = GROUP_CURSOR;
	private int currentObjectIndex = 0;
	private int focusObjectIndex = -1;
	/**
	 * Vertex index -2 means no vertex; -1 stands for the center, which drawing colors through
	 * getVertexColor(-1).
	 */
	private int currentVertexIndex = -2;
	private int focusVertexIndex = -2;

	private ValmenoCanvas section;

	public ValmenoControler(JList groupList, ValmenoCanvas canvas) {

		modelObjects = new ValmenoModel();

		modelGroup = new GroupListModel();
		// The cursor group is added first so that it gets index GROUP_CURSOR.
		addGroup("CURSOR");

		Vertex v1 = new Vertex(0, 0, 150);
		Vertex v2 = new Vertex(0, 0, 120);

		cursorPath = new Line3D(v1, v2);
		// Curves use their user index as an index into the image list; the cursor gets -1.
		cursorPath.setUserIndex(-1);

		modelObjects.addObject(GROUP_CURSOR, cursorPath);

		this.groupList = groupList;
		GroupCellRenderer renderer = new GroupCellRenderer();

		groupList.setCellRenderer(renderer);
		groupList.setModel(modelGroup);

		// Adds the first object group, which is named Obj1 because one group already exists.
		addGroup();

		objectColor = new ObjectColor(modelObjects);
		objectColor.setColors(Color.black, Color.orange, Color.red, Color.gray);

		section = canvas;
	}

	public GroupListModel getListModel() {
		return modelGroup;
	}

	public void addGroup() {
		// Named from the group count before adding, e.g. Obj1 when only the cursor group exists.
		addGroup("Obj" + modelObjects.getGroupNumber());
	}

	private void addGroup(String arg) {
		modelObjects.addGroup();
		modelGroup.addElement(arg);
	}

	public void addObject(ImageProcessor ip) {

		ScalableImage sImage = null;
		// with no image, the contour is inscribed in the section view
		int width = section.getOffScreenImage().getWidth();
		int height = section.getOffScreenImage().getHeight();

		if (ip != null) {
			sImage = new ScalableImage(ip.createImage(), section.getOffScreenImage());
			width = ip.getWidth();
			height = ip.getHeight();
		} else {
			sImage = new ScalableImage(null, section.getOffScreenImage());
		}

		Curve3D obj = new Curve3D(16, width / 2, height / 2);

		double[] coordinate = cursorPath.getVertex(0).getLocation();
		// A copy of the cursor's first vertex places the new curve at the cursor tip, at z=150 for
		// the first curve.
		obj.translateLocalOffset(coordinate.clone());

		// Read before adding, so it equals the index the appended curve will get, e.g. 0 in an
		// empty group.
		int objectIndex = getCurrentObjectsNumber();

		// The image count before addImage becomes the curve's user index, tying the curve to the
		// image added next.
		obj.setUserIndex(modelObjects.getImageNumber());
		modelObjects.addObject(getGroupIndex(), obj);
		modelObjects.addImage(sImage);

		// Selecting the new curve installs its image as the section background and fits the
		// transform to it.
		setCurrentObjectIndex(objectIndex);
		currentVertexIndex = -2;

		double[] d = cursorPath.toVector();
		// Moves the cursor by its own toVector so that the next curve is placed further along it;
		// the initial cursor's ends differ by 30 on z.
		cursorPath.translate(d);
	}

	public int getCurrentObjectIndex() {
		return currentObjectIndex;
	}

	private ScalableImage getCurrentImage() {
		return modelObjects.getScalableImage(getCurrentObject().getUserIndex());
	}

	public Color getObjectColor(int groupIndex, int objectIndex) {
		// Only the current group shows selection and focus colors; objects in other groups get the
		// not-visible color.
		if (groupIndex == getGroupIndex()) {
			if (objectIndex == getCurrentObjectIndex()) {
				return objectColor.getSelected();
			} else if (objectIndex == focusObjectIndex) {
				return objectColor.getFocused();
			}
			return objectColor.getBase();
		}
		return objectColor.getNotVisible();
	}

	public Color getVertexColor(int vertexIndex) {
		if (vertexIndex == getCurrentVertexIndex()) {
			return objectColor.getSelected();
		} else if (vertexIndex == focusVertexIndex) {
			return objectColor.getFocused();
		}
		return objectColor.getBase();
	}

	public int getFocusObjectIndex() {
		return focusObjectIndex;
	}

	public void setFocusObjectIndex(int focusObjectIndex) {
		this.focusObjectIndex = focusObjectIndex;
	}

	public boolean setCurrentObjectFromFocus() {
		// whether selected object was actually changed
		if (-1 <= focusObjectIndex
				&& focusObjectIndex != getCurrentObjectIndex()) {

			// A focus index of -1 passes the test, so focusing empty space deselects the object,
			// and the vertex selection is cleared with it.
			setCurrentObjectIndex(focusObjectIndex);
			setCurrentVertexIndex(-2);
			return true;
		}
		return false;
	}

	public boolean setCurrentVertexFromFocus() {
		// whether selected vertex was actually changed
		if (focusVertexIndex != currentVertexIndex) {
			currentVertexIndex = focusVertexIndex;
			return true;
		}
		return false;
	}

	public Object3D getCurrentObject() {
		return modelObjects.getObject(getGroupIndex(), getCurrentObjectIndex());
	}

	private int getGroupIndex() {
		return groupIndex;
	}

	private void convertGroupToMesh(int index) {

		// Skinning needs at least two curves to join.
		if (modelObjects.getObjectNumber(index) < 2) {
			IJ.error("No objects !");
			return;
		}

		ArrayList<Object3D> objects = modelObjects.getObjects(index);

		for (int i = 0; i < objects.size(); i++) {
			Object3D obj = objects.get(i);
			// These flags are set before any transformed location is read and are reset below once
			// the vertices are copied into the mesh.
			obj.setLocalMatrix(true, true, false);
		}

		double[] z = new double[modelObjects.getObjectNumber(index)];
		for (int i = 0; i < z.length; i++) {
			double[] center = objects.get(i).getTransformedCenterLocation();
			z[i] = center[2];
		}

		// Curves are ordered by the z of their transformed centers; sd.getOrder(i) gives the i-th
		// curve in that order.
		SortDouble sd = new SortDouble(z);
		Mesh mesh = new Mesh();

		// cumN[i] is the mesh index of the first vertex of the i-th sorted curve: vertex counts
		// 16, 16 and 20 give 0, 16, 32, 52.
		int[] cumN = new int[z.length + 1];
		cumN[0] = 0;

		for (int i = 0; i < z.length; i++) {
			Object3D obj = objects.get(sd.getOrder(i));

			for (int j = 0; j < obj.getVertexNumber(); j++) {
				mesh.addVertex(obj.getTransformedVertexLocation(j));
			}

			cumN[i + 1] = cumN[i] + obj.getVertexNumber();
		}

		for (int i = 0; i < objects.size(); i++) {
			Object3D obj = objects.get(i);
			obj.setLocalMatrix(false, false, true);
		}

		LinkedList<Integer> faceVertices = new LinkedList<Integer>();

		
		// Each neighbouring pair of curves in z order is joined by a band of faces.
		for (int i = 0; i < z.length - 1; i++) {
			Object3D obj1 = objects.get(sd.getOrder(i));
			Object3D obj2 = objects.get(sd.getOrder(i + 1));

			ArrayList<TreeSet<Integer>> ts1 = new ArrayList<TreeSet<Integer>>();

			for (int j = 0; j < obj1.getVertexNumber(); j++) {
				ts1.add(new TreeSet<Integer>());
			}

			ArrayList<TreeSet<Integer>> ts2 = new ArrayList<TreeSet<Integer>>();

			for (int j = 0; j < obj2.getVertexNumber(); j++) {
				ts2.add(new TreeSet<Integer>());
			}

			// Links each vertex to its nearest vertex on the other curve, in both directions, and
			// records every link on both sides: ts1[j] holds obj2 vertices tied to obj1 vertex j,
			// and ts2 holds the reverse.
			for (int j = 0; j < ts1.size(); j++) {
				int index0 = obj2.getNearestVertexIndex(obj1.getTransformedVertexLocation(j));
				ts1.get(j).add(index0);
				ts2.get(index0).add(j);
			}

			for (int j = 0; j < ts2.size(); j++) {
				int index0 = obj1.getNearestVertexIndex(obj2.getTransformedVertexLocation(j));
				ts2.get(j).add(index0);
				ts1.get(index0).add(j);
			}
			
			// Each link (j, index1) becomes one face; removing j from ts2[index1] leaves only the
			// links not yet used, and that count decides the face's shape.
			for (int j = 0; j < ts1.size(); j++) {

				for (Iterator<Integer> it = ts1.get(j).iterator(); it.hasNext();) {
					faceVertices.add(j);

					int index1 = it.next();

					ts2.get(index1).remove(j);
					faceVertices.add(index1);

					// index1 has no link left, so the face closes with the next obj2 vertex and
					// then either that vertex's first obj1 link or, if it has none, obj1 vertex
					// j+1, making four entries.
					if (ts2.get(index1).size() == 0) {

						int index2 = getCirculated(index1 + 1, obj2.getVertexNumber());
						faceVertices.add(index2);

						if (0 < ts2.get(index2).size()) {
							int index3 = ts2.get(index2).first();
							faceVertices.add(index3);
						} else {
							int index3 = getCirculated(j + 1, obj1.getVertexNumber());
							faceVertices.add(index3);
						}

					} else if (0 < ts2.get(index1).size()) {

						int index2 = ts2.get(index1).first();

						// If index1's next link is j+1 the face is the triangle j, index1, j+1;
						// otherwise it is a quad through index1+1 and j+1.
						if (index2 == getCirculated(j + 1, obj1.getVertexNumber())) {
							faceVertices.add(index2);
						} else {
							index2 = getCirculated(index1 + 1, obj2.getVertexNumber());
							faceVertices.add(index2);
							int index3 = getCirculated(j + 1, obj1.getVertexNumber());
							faceVertices.add(index3);
						}
					}

					// The first and last entries are on the lower curve (offset cumN[i]) and the
					// middle ones on the next curve (offset cumN[i+1]).
					if (faceVertices.size() == 3) {			
						Integer[] v = new Integer[3];
						faceVertices.toArray(v);
						mesh.addFace3(v[0] + cumN[i], v[1] + cumN[i + 1], v[2] + cumN[i]);
					} else {
						Integer[] v = new Integer[4];
						faceVertices.toArray(v);

						// Four entries whose first and last are the same obj1 vertex collapse to a
						// triangle with two obj2 vertices.
						if (v[0].intValue() == v[3].intValue()) {
							mesh.addFace3(
									v[0] + cumN[i], 
									v[1] + cumN[i + 1], 
									v[2] + cumN[i + 1]);
						} else {
							mesh.addFace4(
									v[0] + cumN[i], 
									v[1] + cumN[i + 1], 
									v[2] + cumN[i + 1], 
									v[3] + cumN[i]);
						}
					}
					faceVertices.clear();
				}
			}
		}

		// Each call asks for its own file and writes the mesh as text, replacing any existing
		// contents.
		if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(
						chooser.getSelectedFile(), false))) {
				bw.write(mesh.toMetasequoia());
			} catch (Exception e) {
				IJ.error("Cannot save: " + e.getMessage());
			}
		}
	}

	/**
	 * Wraps an index past the end of a closed curve once: n=16 with cycle=16 gives 0; it holds for
	 * n below twice the cycle.
	 */
	private int getCirculated(int n, int cycle) {

		if (cycle <= n) {
			return n - cycle;
		}
		return n;
	}

	public int getVertexNumber() {
		return modelObjects.getVertexNumber(getGroupIndex(), getCurrentObjectIndex());
	}

	public void save(ValmenoCanvas vcTop, ValmenoCanvas vcSide) {

		if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			try (FileOutputStream f = new FileOutputStream(
						chooser.getSelectedFile())) {

				// The write order (model, top view, side view) must match the read order in load.
				modelObjects.writeObject(f);

				vcTop.writeObject(f);
				vcSide.writeObject(f);
			} catch (Exception e) {
				IJ.error("Cannot save: " + e.getMessage());
			}
		}
	}

	public void load(ValmenoCanvas vcTop, ValmenoCanvas vcSide) {

		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			try (FileInputStream f = new FileInputStream(chooser
						.getSelectedFile())) {

				modelObjects.readObject(f, section.getOffScreenImage());
				// The cursor is fetched again because the loaded model replaced every object.
				cursorPath = (Line3D) modelObjects.getObject(GROUP_CURSOR, 0);
				// The group list is grown with ObjN names, or trimmed from the end, until it
				// matches the loaded group count.
				while (modelGroup.getSize() < modelObjects.getGroupNumber()) {
					modelGroup.addElement("Obj" + modelGroup.getSize());
				}
				while (modelObjects.getGroupNumber() < modelGroup.getSize()) {
					modelGroup.removeElementAt(modelGroup.getSize() - 1);
				}
				// Reselects from the list's selection so the indices and the section view point
				// into the loaded model.
				setGroupIndex(groupList);

				vcTop.readObject(f);
				vcSide.readObject(f);
			} catch (Exception e) {
				IJ.error("Cannot open: " + e.getMessage());
			}
		}
	}

	public ImageStack getImageStack() {
		VolatileImage canvas = section.getOffScreenImage();
		ImageStack stack = new ImageStack(canvas.getWidth(), canvas.getHeight());
		for (int i = 0; i < modelObjects.getImageNumber(); i++) {
			// Each image draws into the shared section buffer, which is snapshotted as one slice,
			// so every slice has the section's size whatever the image size.
			modelObjects.getScalableImage(i).updateImage();
			stack.addSlice(new ColorProcessor(canvas.getSnapshot()));
		}
		// Reinstalls the current object's image, when one is selected in an object group, since
		// the loop left the last image in the buffer.
		setCurrentObjectIndex(getCurrentObjectIndex());
		return stack;
	}

	public void toMeshCurrentGroup() {
		convertGroupToMesh(groupIndex);
	}

	public void toMeshAll() {

		GenericDialog gd = new GenericDialog("Select objects to skin");

		gd.addChoice("Objects: ", new String[] { "All", "Visible" }, "All");

		gd.showDialog();

		if (gd.wasCanceled()) {
			return;
		}

		int index = gd.getNextChoiceIndex();

		// Starting at GROUP_FIRST keeps the cursor out; each chosen group opens its own save
		// dialog, and a group with fewer than two curves shows an error.
		for (int i = GROUP_FIRST; i < modelObjects.getGroupNumber(); i++) {
			// 0: all groups, 1: visible groups only
			if (index == 0 || index == 1 && modelGroup.isVisibleAt(i)) {
				convertGroupToMesh(i);
			}
		}
	}

	public int getCurrentObjectsNumber() {
		return modelObjects.getObjectNumber(getGroupIndex());
	}

	public Color getBaseColor() {
		return objectColor.getBase();
	}

	public void setGroupIndex(JList groupList) {
		// JList gives -1 when nothing is selected.
		groupIndex = groupList.getSelectedIndex();

		// The cursor group selects its cursor line; object groups start with nothing selected,
		// which leaves the section background as it was.
		if (groupIndex == GROUP_CURSOR) {
			setCurrentObjectIndex(0);
		} else {
			setCurrentObjectIndex(-1);
		}

		setCurrentVertexIndex(-2);
	}

	public int getGroupNumber() {
		return modelObjects.getGroupNumber();
	}

	public boolean isGroupVisible(int index) {
		return modelGroup.isVisibleAt(index);
	}

	public Object3D getObject(int groupIndex, int objectIndex) {
		return modelObjects.getObjects(groupIndex).get(objectIndex);
	}

	public int getCurrentVertexIndex() {
		return currentVertexIndex;
	}

	public void setCurrentVertexIndex(int vertexIndex) {

		this.currentVertexIndex = vertexIndex;
	}

	public int getFocusVertexIndex() {
		return focusVertexIndex;
	}

	public void setFocusVertexIndex(int focusVertexIndex) {
		this.focusVertexIndex = focusVertexIndex;
	}

	public int getObjectNumber(int groupIndex) {
		return modelObjects.getObjects(groupIndex).size();
	}

	public void scaleCurrentImage(double ratio, double x, double y) {
		// With no object selected there is nothing to scale; only the image is scaled here, not
		// the view matrix.
		if (getCurrentObjectIndex() < 0) {
			return;
		}

		getCurrentImage().scaleImage(ratio, x, y);
	}

	public void drawObject() {

		if (groupIndex == GROUP_CURSOR) {
			return;
		}

		JImageCanvas canvas = section.getCanvas();
		TransformedView transform = section.getTransform();
		Graphics g = canvas.getOffGraphics();

		// With a selection, the section shows the transform's object, which setCurrentObjectIndex
		// set; otherwise the view is blanked.
		if (-1 < getCurrentObjectIndex()) {

			transform.drawBackgroundImage(g);

			g.setColor(getBaseColor());
			transform.drawCloseCurve(g);

			for (int i = 0; i < getVertexNumber(); i++) {
				g.setColor(getVertexColor(i));
				transform.drawVertex(g, i);
			}
			// Index -1 stands for the center, so the center is highlighted when it is the current
			// or focused vertex.
			g.setColor(getVertexColor(-1));
			transform.drawCenter(g);

		} else {
			g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		canvas.repaint();
		g.dispose();
	}

	public void drawGroupedObject(ValmenoCanvas vc) {
		JImageCanvas canvas = vc.getCanvas();
		TransformedView transform = vc.getTransform();
		Graphics g = canvas.getOffGraphics();

		// clear canvas
		g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

		transform.drawBackgroundImage(g);
		transform.drawAxis(g);

		// The cursor's two vertices take their colors from the current and focused vertex indices,
		// like the section view's vertices.
		if (isGroupVisible(ValmenoControler.GROUP_CURSOR)) {
			Object3D obj = getObject(ValmenoControler.GROUP_CURSOR, 0);
			transform.setObject(obj);
			g.setColor(getObjectColor(GROUP_CURSOR, 0));
			transform.drawOpenCurve(g);
			for (int i = 0; i < 2; i++) {
				g.setColor(getVertexColor(i));
				transform.fillVertex(g, i);
			}
		}

		for (int i = ValmenoControler.GROUP_FIRST; i < getGroupNumber(); i++) {
			if (isGroupVisible(i)) {
				for (int j = 0; j < getObjectNumber(i); j++) {
					transform.setObject(getObject(i, j));
					g.setColor(getObjectColor(i, j));
					transform.drawCloseCurve(g);
					transform.drawCenter(g);
				}
			}
		}
		canvas.repaint();
		g.dispose();

		// The loop left the transform on the last drawn curve; pointing it back at the current
		// object keeps later edits on the right curve.
		if (getCurrentObject() != null) {
			transform.setObject(getCurrentObject());
		}
	}

	public void scaleObjectScreen(double ratio) {
		section.scaleScreen(ratio);
		drawObject();
	}

	public void scaleObjectScreen(double ratio, double screenX, double screenY) {
		section.scaleScreen(ratio, screenX, screenY);
		drawObject();
	}

	public void rotateObjectImage(double x1, double y1, double x2, double y2) {
		section.rotateImage(x1, y1, x2, y2);
		drawObject();
		// The handle is drawn after drawObject repaints the buffer, so it stays on top.
		section.drawHandle(x2, y2);
	}

	public void translateObjectScreen(int dx, int dy) {
		// The image and the view matrix move by the same pixels so that the curve stays on its
		// picture.
		getCurrentImage().translateScreen(dx, dy);
		section.getTransform().translateViewMx(dx, dy);
		drawObject();
	}

	public void moveObject(int dx, int dy) {
		section.getTransform().moveObject(dx, dy);
	}

	public void moveVertex(int dx, int dy) {
		section.getTransform().moveVertex(getCurrentVertexIndex(), dx, dy);
	}

	public void setFocusedVertex(int x, int y) {

		if (getCurrentObjectIndex() < 0 || groupIndex == GROUP_CURSOR) {
			return;
		}

		int vertexIndex = section.getTransform().getActiveVertex(x, y);

		// Redraws only when the focus changes, sparing a repaint on every pointer move.
		if (getFocusVertexIndex() != vertexIndex) {

			setFocusVertexIndex(vertexIndex);
			drawObject();
		}
	}

	public void setCurrentObjectIndex(int currentObjectIndex) {

		this.currentObjectIndex = currentObjectIndex;

		// Only a real curve in an object group has an image; its magnification and translation are
		// copied into the transform so the curve overlays the picture at the same scale and
		// offset.
		if (-1 < currentObjectIndex && GROUP_CURSOR < groupIndex) {
			ScalableImage si = getCurrentImage();
			section.setBackground(si);
			TransformedView transform = section.getTransform();
			transform.setObject(getCurrentObject());
			transform.setViewScale(si.getMagnification());
			transform.setViewOffset(si.getViewMx().getTranslateX(), 
					si.getViewMx().getTranslateY());
			transform.updateTransformMx();
		}
	}
	
	public void subdivideObject() {
		Object3D obj = getCurrentObject();
		if (null != obj) {
			obj.subdivide();
		}
	}

}
