/*
 * Runs the plugin end to end: each test starts it through start(), loads a three-colour stack with
 * newSections(), places contours with add(), then sends synthetic mouse, wheel and key events and
 * menu clicks. The model is checked through the controler, and the pixels by painting components
 * into images with shown(). Private fields are read by reflection with get(). Save, Open and To
 * Mesh block on a modal file chooser, so answer() starts a thread that approves it before the
 * click. tearDown clears macro options, stops that thread and disposes every window, so no test
 * sees another's state.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.ColorProcessor;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sos.awt.ScalableImage;
import sos.threedim.Object3D;
import sos.threedim.TransformedView;
import valmeno.ValmenoCanvas;
import valmeno.ValmenoControler;
import valmeno.ValmenoViewer;

/**
 * The jobs of the plugin, run through the windows that Plugins > Valmeno opens, with mouse,
 * key and menu events as a user gives them. Needs a display.
 */
public class ValmenoTest {

	/**
	 * fill colour of each slice, slice i + 1 in COLOURS[i]; pixel checks mask the alpha byte with
	 * & 0xffffff before comparing against these.
	 */
	private static final int[] COLOURS = { 0xff0000, 0x00ff00, 0x0000ff };

	/**
	 * the main window that start() finds; a test that restarts the plugin replaces it.
	 */
	private ValmenoViewer viewer;
	/**
	 * a fresh temporary directory per test for the stack, background image, saved session and mesh
	 * files.
	 */
	private File dir;
	/**
	 * static so the static answer() can set it and tearDown can stop it; only the most recently
	 * started answering thread is kept.
	 */
	private static Thread answering;

	@Before
	public void setUp() throws Exception {
		// ImageJ's dialogs read macro options on threads named so
		Thread.currentThread().setName("Run$_test");
		dir = Files.createTempDirectory("valmeno").toFile();
		viewer = start();
	}

	@After
	public void tearDown() {
		// options left on this thread would otherwise answer the next test's dialogs.
		Macro.setOptions(Thread.currentThread(), null);
		if (answering != null) {
			// a thread still waiting for a chooser that never showed gets an InterruptedException
			// in its sleep, which its catch turns into a return.
			answering.interrupt();
		}
		// disposed frames are no longer displayable, which is how start() skips earlier viewers.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void pluginOpensMainAndGroupWindowsWithViewsDrawn() throws Exception {
		assertTrue(viewer.isShowing());
		assertTrue(((JFrame) get(viewer, "jGroupFrame")).isShowing());
		JList list = get(viewer, "jListGroup");
		// row 0 holds the CURSOR group, row 1 the first group of contours, which starts selected.
		assertEquals("CURSOR", list.getModel().getElementAt(0));
		assertEquals("Obj1", list.getModel().getElementAt(1));
		assertEquals(1, list.getSelectedIndex());
		// the cursor's first vertex (z = 150) in Top and Side, the x axis in Preview
		assertEquals(Color.black.getRGB(), shown("canvasTop").getRGB(10, 120));
		assertEquals(Color.black.getRGB(), shown("canvasSide").getRGB(10, 120));
		assertEquals(Color.black.getRGB(), shown("canvasPreview").getRGB(190, 120));
	}

	@Test
	public void groupsAreAddedSelectedHiddenAndTheirWindowToggled() throws Exception {
		((AbstractButton) get(viewer, "jButtonAddGroup")).doClick();
		JList list = get(viewer, "jListGroup");
		// a new group is appended after the existing ones, here at row 2.
		assertEquals("Obj2", list.getModel().getElementAt(2));
		list.setSelectedIndex(2);
		newSections();
		add(1, 10, 10, 40, 40);
		// ADD puts the contour in the selected group, 2, and leaves group 1 empty.
		assertEquals(1, controler().getObjectNumber(2));
		assertEquals(0, controler().getObjectNumber(1));

		// the eye of the CURSOR group hides the cursor from Top
		assertEquals(Color.black.getRGB(), shown("canvasTop").getRGB(70, 120));
		shown("jListGroup");
		// a single click at (12, 12) falls on row 0, where the eye toggles that group's
		// visibility.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 12, 12, 1, false));
		assertFalse(controler().isGroupVisible(0));
		assertFalse(Color.black.getRGB() == shown("canvasTop").getRGB(70, 120));

		JFrame groupFrame = get(viewer, "jGroupFrame");
		AbstractButton check = get(viewer, "jCheckBoxMenuGroup");
		// each click of the menu check box toggles the group window.
		check.doClick();
		assertFalse(groupFrame.isVisible());
		check.doClick();
		assertTrue(groupFrame.isVisible());
		// closing the window by its frame must also clear the menu check box.
		groupFrame.dispatchEvent(new WindowEvent(groupFrame, WindowEvent.WINDOW_CLOSING));
		assertFalse(check.isSelected());
		assertFalse(groupFrame.isVisible());
	}

	@Test
	public void newSectionsShowsTheImageWithTheAddPanel() throws Exception {
		newSections();
		ImagePlus imp = get(viewer, "currentImp");
		// one slice per entry of COLOURS.
		assertEquals(3, imp.getStackSize());
		assertTrue(imp.getWindow().isShowing());
		// the ADD panel is put inside the image's own window.
		assertSame(imp.getWindow(), ((Component) get(viewer, "panelStackMaker")).getParent());
		// an image that does not open leaves the current one to ADD
		Macro.setOptions(Thread.currentThread(), "open=[" + new File(dir, "none.tif") + "]");
		((AbstractButton) get(viewer, "jMenuItemNewSections")).doClick();
		assertSame(imp, get(viewer, "currentImp"));
		// ADD still works on the image that stayed current.
		add(2, 10, 10, 40, 40);
		assertEquals(1, controler().getObjectNumber(1));
	}

	@Test
	public void addPutsAnInscribedContourAtTheCursorAndStepsIt() throws Exception {
		newSections();
		// contour vertex i is (w/2 cos, h/2 sin) of 2 pi i/16, so the 40 by 20 ROI gives vertex 0
		// at (20, 0, 0) and vertex 4 at (0, 10, 0).
		add(1, 10, 10, 40, 20);
		add(2, 10, 10, 40, 20);
		assertEquals("2", ((java.awt.Label) get(viewer, "labelObjectNumber")).getText());
		Object3D obj = controler().getObject(1, 1);
		assertEquals(16, obj.getVertexNumber());
		assertArrayEquals(new double[] { 20, 0, 0 }, obj.getVertex(0).getLocation(), 1e-9);
		assertArrayEquals(new double[] { 0, 10, 0 }, obj.getVertex(4).getLocation(), 1e-9);
		// ADD places a contour at the cursor and moves the cursor 30 down in z: the first ADD
		// lands at 150, this second one at 120, and the cursor is left at 90.
		assertArrayEquals(new double[] { 0, 0, 120 }, world(obj), 1e-9);
		assertArrayEquals(new double[] { 0, 0, 90 }, controler().getObject(0, 0).getVertex(0)
				.getLocation(), 1e-9);

		// the Section view shows the crop of slice 2
		assertEquals(COLOURS[1], shown("canvasSection").getRGB(150, 110) & 0xffffff);

		((JList) get(viewer, "jListGroup")).setSelectedIndex(0);
		add(3, 10, 10, 40, 20);
		// the CURSOR group takes no contours; the error is read back through ImageJ and the count
		// stays 2.
		assertEquals("Cannot add an object to the Cursor group !", IJ.getErrorMessage());
		assertEquals(2, controler().getObjectNumber(1));
	}

	@Test
	public void sectionViewMovesVerticesContourAndImage() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40); // magnification 6, contour radius 20
		// at magnification 6 vertex 0 sits 20 × 6 = 120 right of centre 160, at x = 280; the drag
		// by (12, -6) divides by 6 and flips y, moving it by (2, 1) to (22, 1, 0).
		drag("canvasSection", 280, 120, 292, 114);
		Object3D obj = controler().getObject(1, 0);
		assertArrayEquals(new double[] { 22, 1, 0 }, obj.getVertex(0).getLocation(), 1e-9);
		assertArrayEquals(new double[] { 0, 20, 0 }, obj.getVertex(4).getLocation(), 1e-9);

		// (161, 120) is within 4 pixels of the centre and near no vertex, so the whole contour
		// moves; 6 pixels / 6 = 1 in x for every vertex.
		drag("canvasSection", 161, 120, 167, 120);
		assertArrayEquals(new double[] { 23, 1, 0 }, obj.getVertex(0).getLocation(), 1e-9);
		assertArrayEquals(new double[] { 1, 20, 0 }, obj.getVertex(4).getLocation(), 1e-9);

		// a drag that picks nothing pans the image by (10, 5), moving its translation from the
		// canvas centre (160, 120) to (170, 125).
		drag("canvasSection", 20, 20, 30, 25);
		assertEquals(170, image().getViewMx().getTranslateX(), 1e-9);
		assertEquals(125, image().getViewMx().getTranslateY(), 1e-9);
		assertOnImage(obj);

		// Ctrl-drag turns the image a quarter about the canvas centre, the contour stays
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
		// from the centre (160, 120), (150, -100) turns into (100, 150), equal lengths a right
		// angle apart, so a quarter turn of +90 degrees.
		drag("canvasSection", 310, 20, 260, 270);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
		// shearY of a scaled rotation is magnification × sin(angle) = 6 × 1.
		assertEquals(6, image().getViewMx().getShearY(), 1e-9);
		assertArrayEquals(new double[] { 23, 1, 0 }, obj.getVertex(0).getLocation(), 1e-9);
	}

	@Test
	public void zoomingKeepsTheContourOnItsImagePoints() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		Object3D obj = controler().getObject(1, 0);
		// a click on a point that picks nothing zooms the image by 2 about it, 6 to 12.
		mouse("canvasSection", MouseEvent.MOUSE_MOVED, 300, 230);
		mouse("canvasSection", MouseEvent.MOUSE_PRESSED, 300, 230);
		mouse("canvasSection", MouseEvent.MOUSE_CLICKED, 300, 230);
		assertEquals(12, image().getMagnification(), 1e-9);
		assertOnImage(obj);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ALT);
		// with Alt held the click zooms out by 2, back to 6.
		mouse("canvasSection", MouseEvent.MOUSE_CLICKED, 100, 50);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT);
		assertEquals(6, image().getMagnification(), 1e-9);
		assertOnImage(obj);
		// a wheel rotation of 2 scales by 1.1; -2 scales by 0.9.
		wheel("canvasSection", 2);
		assertEquals(6 * 1.1, image().getMagnification(), 1e-9);
		assertOnImage(obj);

		// a click on the contour's centre picks it and does not zoom
		Point2D c = image().getViewMx().transform(new Point2D.Double(), null);
		int x = (int) Math.round(c.getX());
		int y = (int) Math.round(c.getY());
		mouse("canvasSection", MouseEvent.MOUSE_MOVED, x, y);
		mouse("canvasSection", MouseEvent.MOUSE_PRESSED, x, y);
		mouse("canvasSection", MouseEvent.MOUSE_CLICKED, x, y);
		assertEquals(6 * 1.1, image().getMagnification(), 1e-9);
	}

	@Test
	public void topAndSidePickAndMoveContoursCursorAndBackground() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		add(2, 10, 10, 40, 40);
		// Top: z across (150 at x = 10), world x down
		drag("canvasTop", 10, 120, 20, 130);
		assertEquals(0, controler().getCurrentObjectIndex());
		// picking a contour in Top makes it current and shows its slice, here slice 1, in Section.
		assertEquals(COLOURS[0], shown("canvasSection").getRGB(150, 110) & 0xffffff);
		Object3D obj = controler().getObject(1, 0);
		assertArrayEquals(new double[] { 10, 0, 140 }, world(obj), 1e-9);
		// Side: z across, world y up
		drag("canvasSide", 20, 120, 20, 110);
		assertArrayEquals(new double[] { 10, 10, 140 }, world(obj), 1e-9);

		// the cursor's vertices on the CURSOR group, used by the next ADD
		((JList) get(viewer, "jListGroup")).setSelectedIndex(0);
		// after two ADDs the cursor is at z 90, shown at x = 70; the drag by (-10, -10) takes its
		// first vertex to (-10, 0, 100), where the next ADD lands.
		drag("canvasTop", 70, 120, 60, 110);
		assertArrayEquals(new double[] { -10, 0, 100 }, controler().getObject(0, 0).getVertex(0)
				.getLocation(), 1e-9);
		((JList) get(viewer, "jListGroup")).setSelectedIndex(1);
		add(3, 10, 10, 40, 40);
		assertArrayEquals(new double[] { -10, 0, 100 }, world(controler().getObject(1, 2)), 1e-9);

		// nothing picked: pan, click zoom and wheel act on the view and its background
		ScalableImage background = get(get(viewer, "vcTop"), "background");
		// a drag on empty space picks nothing, clears the current object and pans the background,
		// 160 to 170.
		drag("canvasTop", 300, 220, 310, 230);
		assertEquals(-1, controler().getCurrentObjectIndex());
		assertEquals(170, background.getViewMx().getTranslateX(), 1e-9);
		TransformedView top = ((ValmenoCanvas) get(viewer, "vcTop")).getTransform();
		top.setObject(obj);
		// after the pan the contour centre (10, 10, 140) is at x = 170 - 140 = 30, y = 130 + 10 =
		// 140.
		assertTrue(top.isWithinCenter(30, 140));
		// a click zooms by 2 about (170, 130), sending (30, 140) to (170 + 2 × (30 - 170), 130 + 2
		// × (140 - 130)) = (-110, 150).
		mouse("canvasTop", MouseEvent.MOUSE_CLICKED, 170, 130);
		assertEquals(2, background.getMagnification(), 1e-9);
		top.setObject(obj);
		assertTrue(top.isWithinCenter(170 - 2 * 140, 130 + 2 * 10));
		wheel("canvasTop", -2);
		assertEquals(2 * 0.9, background.getMagnification(), 1e-9);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
		// from the centre (160, 120) the drag turns (100, 0) into (0, -100), a quarter turn of -90
		// degrees, so shearY is 1.8 × -1.
		drag("canvasTop", 260, 120, 160, 20);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
		assertEquals(-1.8, background.getViewMx().getShearY(), 1e-9);
	}

	@Test
	public void previewDragTurnsTheView() throws Exception {
		viewer.toFront();
		// waits until the viewer window is active before the drag.
		waitFor(new Condition() {
			public boolean met() {
				return viewer.isActive();
			}
		});
		TransformedView preview = ((ValmenoCanvas) get(viewer, "vcPreview")).getTransform();
		preview.setObject(controler().getObject(0, 0));
		// the cursor's first vertex projects onto the preview centre (160, 120).
		assertEquals(0, preview.getActiveVertex(160, 120));
		drag("canvasPreview", 160, 120, 200, 120);
		// a 40-pixel drag turns the view by 40 × 0.015 = 0.6 rad about the vertical axis, so a
		// vertex 150 deep moves to 160 + 150 sin 0.6.
		int x = 160 + (int) Math.round(150 * Math.sin(40 * .015));
		assertEquals(0, preview.getActiveVertex(x, 120));
		wheel("canvasPreview", 2);
		// the wheel event is sent at (160, 120), so the vertex's distance from that point grows by
		// 1.1.
		assertEquals(0, preview.getActiveVertex(160 + (int) Math.round(1.1 * (x - 160)), 120));
	}

	@Test
	public void setImageFitsTheImageInTheChosenViewAndAddStillCropsTheSections() throws Exception {
		newSections();
		ColorProcessor cp = new ColorProcessor(100, 50);
		cp.setColor(Color.yellow);
		cp.fill();
		File file = new File(dir, "bg.tif");
		IJ.saveAsTiff(new ImagePlus("bg", cp), file.getPath());
		// the canvas option picks the view that gets the image.
		Macro.setOptions(Thread.currentThread(), "open=[" + file + "] canvas=Side");
		((AbstractButton) get(viewer, "jMenuItemSetImage")).doClick();
		ScalableImage background = get(get(viewer, "vcSide"), "background");
		// the fit takes the smaller ratio, min(320/100, 240/50) = min(3.2, 4.8) = 3.2.
		assertEquals(3.2, background.getMagnification(), 1e-9);
		assertEquals(Color.yellow.getRGB(), shown("canvasSide").getRGB(300, 50));
		assertFalse(Color.yellow.getRGB() == shown("canvasTop").getRGB(300, 50));
		// ADD still crops the section stack, not the background image.
		add(2, 10, 10, 40, 20);
		assertEquals(COLOURS[1], shown("canvasSection").getRGB(150, 110) & 0xffffff);
		assertArrayEquals(new double[] { 20, 0, 0 }, controler().getObject(1, 0).getVertex(0)
				.getLocation(), 1e-9);
	}

	@Test
	public void saveAndOpenRestoreGroupsContoursImagesAndCursor() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		drag("canvasSection", 280, 120, 292, 114);
		((AbstractButton) get(viewer, "jButtonAddGroup")).doClick();
		((AbstractButton) get(viewer, "jButtonAddGroup")).doClick();
		((JList) get(viewer, "jListGroup")).setSelectedIndex(3);
		add(3, 10, 10, 40, 40);
		// a file in a directory that does not exist makes Save fail with an error.
		answer(new File(dir, "none/saved.valmeno"));
		((AbstractButton) get(viewer, "jMenuSave")).doClick();
		assertTrue(IJ.getErrorMessage().startsWith("Cannot save: "));
		File file = new File(dir, "saved.valmeno");
		answer(file);
		((AbstractButton) get(viewer, "jMenuSave")).doClick();

		// Open in the same session, which has one group more and a later contour picked
		((AbstractButton) get(viewer, "jButtonAddGroup")).doClick();
		((JList) get(viewer, "jListGroup")).setSelectedIndex(1);
		add(2, 10, 10, 40, 40);
		add(2, 10, 10, 40, 40);
		answer(file);
		((AbstractButton) get(viewer, "jMenuOpen")).doClick();
		// opening replaces the session's five groups with the four that were saved, and clears the
		// current object.
		assertEquals(4, ((JList) get(viewer, "jListGroup")).getModel().getSize());
		assertEquals(-1, controler().getCurrentObjectIndex());
		assertFalse(COLOURS[1] == (shown("canvasSection").getRGB(150, 110) & 0xffffff));
		// a drag that does not move only picks; z 150 at x = 10 is the slice 1 contour.
		drag("canvasTop", 10, 120, 10, 120);
		assertEquals(COLOURS[0], shown("canvasSection").getRGB(150, 110) & 0xffffff);

		// a fresh plugin shows the saved state comes only from the file.
		tearDown();
		viewer = start();
		answer(file);
		((AbstractButton) get(viewer, "jMenuOpen")).doClick();
		JList list = get(viewer, "jListGroup");
		assertEquals(4, list.getModel().getSize());
		assertEquals("Obj3", list.getModel().getElementAt(3));
		// the vertex moved by the Section drag keeps its place.
		assertArrayEquals(new double[] { 22, 1, 0 }, controler().getObject(1, 0).getVertex(0)
				.getLocation(), 1e-9);
		list.setSelectedIndex(3);
		drag("canvasTop", 40, 120, 40, 120);
		// Obj3's contour was added from slice 3 at z 120, x = 40; its section image comes back
		// from the file.
		assertEquals(COLOURS[2], shown("canvasSection").getRGB(150, 110) & 0xffffff);
		newSections();
		add(2, 10, 10, 40, 40);
		// the cursor was saved at z 90, after ADDs at 150 and 120, so the next ADD lands there.
		assertArrayEquals(new double[] { 0, 0, 90 }, world(controler().getObject(3, 1)), 1e-9);
	}

	@Test
	public void eachGroupShowsItsOwnSectionImage() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		add(2, 10, 10, 40, 40);
		((AbstractButton) get(viewer, "jButtonAddGroup")).doClick();
		((JList) get(viewer, "jListGroup")).setSelectedIndex(2);
		add(3, 10, 10, 40, 40);
		// the new group's section shows slice 3, not slice 2 of group 1.
		assertEquals(COLOURS[2], shown("canvasSection").getRGB(150, 110) & 0xffffff);
	}

	@Test
	public void exportShowsEachSectionImageAsRegistered() throws Exception {
		newSections();
		add(1, 10, 10, 40, 20); // magnification 8: 320 x 160
		add(2, 10, 10, 40, 20);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
		drag("canvasSection", 310, 20, 260, 270);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
		add(3, 10, 10, 40, 20);
		// picks the slice 2 contour, at z 120.
		drag("canvasTop", 40, 120, 40, 120);
		((AbstractButton) get(viewer, "jMenuItemImagesWindow")).doClick();
		ImagePlus exported = WindowManager.getCurrentImage();
		// one exported slice per contour, each as wide as the Section view.
		assertEquals(3, exported.getStackSize());
		assertEquals(320, exported.getWidth());
		for (int i = 0; i < 3; i++) {
			assertEquals(COLOURS[i], exported.getStack().getProcessor(i + 1).get(160, 120) & 0xffffff);
		}
		// only the turned image reaches the top of the view
		assertEquals(COLOURS[1], exported.getStack().getProcessor(2).get(160, 10) & 0xffffff);
		assertFalse(COLOURS[0] == (exported.getStack().getProcessor(1).get(160, 10) & 0xffffff));
		mouse("canvasSection", MouseEvent.MOUSE_MOVED, 160, 120);
		assertEquals(COLOURS[1], shown("canvasSection").getRGB(160, 10) & 0xffffff);
	}

	@Test
	public void subdivideAddsTheMiddleOfEachEdge() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		Object3D obj = controler().getObject(1, 0);
		double[] a = obj.getVertex(15).getLocation().clone();
		double[] b = obj.getVertex(0).getLocation().clone();
		((AbstractButton) get(viewer, "jMenuItemSubdivide")).doClick();
		// each of the 16 edges gains a middle vertex.
		assertEquals(32, obj.getVertexNumber());
		assertArrayEquals(b, obj.getVertex(0).getLocation(), 1e-9);
		// new vertex 2i + 1 lies between old i and i + 1, so vertex 31 is the middle of the
		// closing edge from 15 to 0.
		assertArrayEquals(new double[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 0 },
				obj.getVertex(31).getLocation(), 1e-9);
	}

	@Test
	public void toMeshWritesAClosedTubeInZOrder() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		add(2, 10, 10, 40, 40);
		// moves vertex 0 of the slice 2 contour, which stays current, so the subdivision doubles
		// that ring to 32.
		drag("canvasSection", 280, 120, 292, 114);
		((AbstractButton) get(viewer, "jMenuItemSubdivide")).doClick();
		add(3, 10, 10, 40, 20);
		File file = new File(dir, "mesh.mqo");
		answer(file);
		((AbstractButton) get(viewer, "jMenuItemToMesh")).doClick();
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text.startsWith("Metasequoia Document\nFormat Text Ver 1.0\n"));
		assertTrue(text.endsWith("Eof\n"));
		assertTrue(text.contains("vertex 64 {"));
		// rings in z order: 90 (16 vertices), 120 (32), 150 (16)
		int[] ring = new int[64];
		for (int i = 0; i < 64; i++) {
			// ring 0 holds indices 0 to 15, ring 1 16 to 47, ring 2 48 to 63.
			ring[i] = i < 16 ? 0 : i < 48 ? 1 : 2;
		}
		// the first ring is the slice 3 contour at z 90, whose vertex 0 has x = 20.
		assertTrue(text.contains("\n\t\t20.0 0.0 90.0\n"));
		// each face joins two neighbouring rings, and every vertex is in a face
		Set<Integer> used = new HashSet<Integer>();
		for (int[] f : faces(text)) {
			int min = 2;
			int max = 0;
			for (int v : f) {
				min = Math.min(min, ring[v]);
				max = Math.max(max, ring[v]);
				used.add(v);
			}
			// a face inside one ring gives 0, a face skipping a ring gives 2.
			assertEquals(1, max - min);
		}
		assertEquals(64, used.size());
	}

	@Test
	public void toMeshOfFewerThanTwoContoursWritesNothing() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		((AbstractButton) get(viewer, "jMenuItemToMesh")).doClick();
		assertEquals("No objects !", IJ.getErrorMessage());
		// with one contour the chooser is not shown at all.
		assertFalse(((JFileChooser) get(ValmenoControler.class, "chooser")).isShowing());
	}

	@Test
	public void toMeshAllOfVisibleGroupsSkipsHiddenOnes() throws Exception {
		newSections();
		add(1, 10, 10, 40, 40);
		add(2, 10, 10, 40, 40);
		((AbstractButton) get(viewer, "jButtonAddGroup")).doClick();
		((JList) get(viewer, "jListGroup")).setSelectedIndex(2);
		add(1, 10, 10, 40, 40);
		add(2, 10, 10, 40, 40);
		controler().getListModel().setVisibleAt(1, false);
		File a = new File(dir, "a.mqo");
		File b = new File(dir, "b.mqo");
		// two answers are ready, but only one chooser should appear; the other thread waits until
		// tearDown stops it.
		answer(a, b);
		// answers the question of which groups to write.
		Macro.setOptions(Thread.currentThread(), "objects=Visible");
		controler().toMeshAll();
		assertTrue(a.exists());
		// gives a wrong second chooser time to be answered and write b.
		Thread.sleep(500);
		assertFalse(b.exists());
	}

	// ---- helpers

	private interface Condition {
		boolean met();
	}

	private static void waitFor(Condition condition) throws InterruptedException {
		// polls up to 200 times at 50 ms, about 10 seconds, then fails if the condition still does
		// not hold.
		for (int i = 0; i < 200 && !condition.met(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.met());
	}

	private ValmenoViewer start() throws Exception {
		new Valmeno_().run("");
		// waits for the events queued on the Swing event thread so far, so the windows are built
		// before the search.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ValmenoViewer && f.isDisplayable()) {
				return (ValmenoViewer) f;
			}
		}
		// no displayable viewer was found.
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object owner, String name) throws Exception {
		// a Class owner reads a static field; only fields declared on that class itself are found,
		// not inherited ones.
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private ValmenoControler controler() throws Exception {
		return get(viewer, "controler");
	}

	private ScalableImage image() throws Exception {
		return get(get(get(viewer, "controler"), "section"), "background");
	}

	/** world location of an object's centre */
	private static double[] world(Object3D obj) {
		// placed, offset and not about the mean gives the mean of the vertices plus the local
		// offset.
		obj.setLocalMatrix(true, true, false);
		double[] c = obj.getTransformedCenterLocation();
		// restores the state every object starts in, which the contour code reads.
		obj.setLocalMatrix(false, false, true);
		return c;
	}

	/** each vertex (x, y) of the contour is found where the image shows its point (x, -y) */
	private void assertOnImage(Object3D obj) throws Exception {
		TransformedView section = ((ValmenoCanvas) get(controler(), "section")).getTransform();
		AffineTransform mx = image().getViewMx();
		// every fourth vertex, 0, 4, 8 and 12 of a 16-vertex contour.
		for (int i = 0; i < obj.getVertexNumber(); i += 4) {
			double[] p = obj.getVertex(i).getLocation();
			// the image's y runs down while the contour's runs up, hence -y.
			Point2D s = mx.transform(new Point2D.Double(p[0], -p[1]), null);
			// getActiveVertex returns the first vertex near the point, so i must be the lowest
			// index within 4 pixels there.
			assertEquals(i, section.getActiveVertex((int) Math.round(s.getX()), (int) Math.round(s
					.getY())));
		}
	}

	private void newSections() throws Exception {
		ImageStack stack = new ImageStack(80, 60);
		for (int c : COLOURS) {
			ColorProcessor cp = new ColorProcessor(80, 60);
			cp.setColor(new Color(c));
			cp.fill();
			stack.addSlice(cp);
		}
		File file = new File(dir, "stack.tif");
		IJ.saveAsTiff(new ImagePlus("stack", stack), file.getPath());
		// the open option answers the file dialog that New Sections shows.
		Macro.setOptions(Thread.currentThread(), "open=[" + file + "]");
		((AbstractButton) get(viewer, "jMenuItemNewSections")).doClick();
	}

	/** ADD of the section panel, on a slice with a rectangle ROI */
	private void add(int slice, int x, int y, int w, int h) throws Exception {
		ImagePlus imp = get(viewer, "currentImp");
		imp.setSlice(slice);
		imp.setRoi(new Rectangle(x, y, w, h));
		Button button = get(viewer, "buttonAddSection");
		// the action is sent straight to the button with the command ADD, with no click.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "ADD"));
	}

	private BufferedImage shown(String name) throws Exception {
		JComponent c = get(viewer, name);
		// painting into a fresh image reads what paint draws now, not the screen.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		c.paint(g);
		g.dispose();
		return image;
	}

	private void mouse(String name, int id, int x, int y) throws Exception {
		JComponent c = get(viewer, name);
		// one click, button 1 and no modifiers; Ctrl and Alt come only from key().
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void drag(String name, int x1, int y1, int x2, int y2) throws Exception {
		// the move first, then press, drag to the end and release; equal ends only pick.
		mouse(name, MouseEvent.MOUSE_MOVED, x1, y1);
		mouse(name, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(name, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(name, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	private void wheel(String name, int rotation) throws Exception {
		JComponent c = get(viewer, name);
		// always at (160, 120), one unit per notch, with the given rotation.
		c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, 160, 120, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
	}

	private void key(int id, int code) {
		// modifier keys go to the viewer window, not to the canvas.
		viewer.dispatchEvent(new KeyEvent(viewer, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	private static List<int[]> faces(String text) {
		List<int[]> faces = new ArrayList<int[]>();
		// matches each face entry "n V(i j ...)" and captures its vertex indices.
		Matcher m = Pattern.compile("\\d V\\(([\\d ]+)\\)").matcher(text);
		while (m.find()) {
			String[] v = m.group(1).split(" ");
			int[] f = new int[v.length];
			for (int i = 0; i < v.length; i++) {
				f[i] = Integer.parseInt(v[i]);
			}
			faces.add(f);
		}
		return faces;
	}

	/** answers the controler's modal file chooser with each file in turn */
	private static void answer(final File... files) throws Exception {
		final JFileChooser chooser = get(ValmenoControler.class, "chooser");
		// one thread approves the choosers in order, waiting for each to show and then to hide
		// before the next.
		answering = new Thread() {
			@Override
			public void run() {
				for (final File file : files) {
					try {
						waitFor(new Condition() {
							public boolean met() {
								return chooser.isShowing();
							}
						});
						// the selection and approval run on the Swing event thread.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								chooser.setSelectedFile(file);
								chooser.approveSelection();
							}
						});
						waitFor(new Condition() {
							public boolean met() {
								return !chooser.isShowing();
							}
						});
					} catch (Throwable e) {
						// a timeout or interruption ends the answers silently.
						return;
					}
				}
			}
		};
		answering.start();
	}
}
