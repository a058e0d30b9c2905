/*
 * Turns mouse, wheel, key and menu events from four image canvases (section, preview, top, side)
 * and a separate group-list frame into calls on a ValmenoControler, then redraws. The constructor
 * builds the widgets, pairs each canvas with a TransformedView built from a fixed orientation
 * matrix, creates the controler, and only then selects the first group, which fires valueChanged
 * and the first full redraw. Press handlers store the pointer in oldX/oldY and drag handlers read
 * it to get incremental deltas. pressAlt and pressCtrl come from key events and switch zoom
 * direction and drag behaviour. In the top and side views, whether the cursor group is selected
 * picks vertex-level or object-level picking.
 */
package valmeno;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import valmeno.group.GroupCellRenderer;
import valmeno.group.GroupListModel;

import sos.threedim.TransformedView;
import sos.util.IO;

public class ValmenoViewer extends JFrame implements ListSelectionListener {
	/**
	 * Multiplies the pixel drag distance in the preview canvas before it reaches rotateView; for
	 * example a 100-pixel horizontal drag gives 100 * 0.015 = 1.5.
	 */
	final private static double rotateSensitivity = .015;

	// Orientation matrices
	final private static double[][] mxFrontBack = 
		{{1, 0, 0}, {0, -1, 0}, {0, 0, -1}};
	/**
	 * Like the other orientation matrices, every row and every column holds a single entry of 1 or
	 * -1, so each matrix only permutes and flips axes, with no scaling.
	 */
	final private static double[][] mxRightLeft = 
		{{0, 0, -1}, {0, -1, 0}, {-1, 0, 0}};
	final private static double[][] mxTopBottom = 
		{{0, 1, 0}, {0, 0, -1}, {-1, 0, 0}};
	/**
	 * Starting orientation of the preview canvas; unlike the three matrices above it is not final,
	 * and being static it belongs to the class rather than to one window.
	 */
	private static double[][] mxCustom = {{1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
	
	/**
	 * Coordinate the data model (group list and objects) and the view 
	 * (ValmenoCanvas).
	 */
	private ValmenoControler controler;
	
	/** Canvas with a side view */
	private ValmenoCanvas vcSide;
	/** Canvas with a top view */
	private ValmenoCanvas vcTop;
	/** Preview canvas with custom rotation */
	private ValmenoCanvas vcPreview;
	/** Active image */
	private ImagePlus currentImp;
	
	/** Mouse X coordinate at the last mouse-dragged event */
	private int oldX;
	/** Mouse Y coordinate at the last mouse-dragged event */
	private int oldY;
	/** Alt is currently pressed*/
	private boolean pressAlt;
	/** Ctrl is currently pressed*/
	private boolean pressCtrl;
	
	/**
	 * Creates new form ValmenoViewer
	 */
	public ValmenoViewer() {
		// Must run first: every widget field stays null until initComponents assigns it, and the
		// canvas sizes read below come from its layout.
		initComponents();
		
		// The listener is registered before the controler exists, but no selection is made until
		// the last line of the constructor, so valueChanged cannot run against a null controler.
		jListGroup.addListSelectionListener(this);
		jGroupFrame.pack();
		jGroupFrame.setVisible(true);
		// Packing again settles the layout, so the canvas widths and heights read next are
		// laid-out sizes rather than zeros.
		pack();
		// Places the main window's left edge at the group frame's width, e.g. a 140-pixel-wide
		// group frame puts the main window at x = 140.
		setLocation(jGroupFrame.getWidth(), 0);

		// Create the ValmenoCanvas with their views and link them with the Controler.
		TransformedView transformSection = 
			new TransformedView(mxFrontBack, canvasSection.getWidth(), 
					canvasSection.getHeight());
		// The section view is built here but not kept in a field. Only the controler holds its
		// ValmenoCanvas.
		transformSection.setWorldCondition(true, false, false);
		
		// The section view differs from the other three only in the flags passed to
		// setWorldCondition.
		ValmenoCanvas vcSection = new ValmenoCanvas(canvasSection, transformSection);
		
		TransformedView transformPreview = 
			new TransformedView(mxCustom, canvasPreview.getWidth(), 
					canvasPreview.getHeight());
		transformPreview.setWorldCondition(false, true, false);
		vcPreview = new ValmenoCanvas(canvasPreview, transformPreview);

		TransformedView transformTop = 
			new TransformedView(mxTopBottom, 
					canvasTop.getWidth(), canvasTop.getHeight());
		transformTop.setWorldCondition(false, true, false);
		vcTop = new ValmenoCanvas(canvasTop, transformTop);
		
		TransformedView transformSide = 
			new TransformedView(mxRightLeft, 
					canvasSide.getWidth(), canvasSide.getHeight());
		transformSide.setWorldCondition(false, true, false);
		vcSide = new ValmenoCanvas(canvasSide, transformSide);
		
		// The controler receives the list and the section canvas once; the top, side and preview
		// canvases are instead passed to it on each draw call.
		controler = new ValmenoControler(jListGroup, vcSection);
		
		setVisible(true);
		// Selecting the first group fires valueChanged, which sets the controler's group index and
		// draws every canvas, so this must come after controler is assigned.
		jListGroup.setSelectedIndex(ValmenoControler.GROUP_FIRST);
	}
	
	/**
	 * The section canvas is drawn through drawObject, the other three through drawGroupedObject
	 * with each canvas in turn; callers use this after any change that can show in all views.
	 */
	private void drawAllCanvas() {
		controler.drawObject();
		controler.drawGroupedObject(vcTop);
		controler.drawGroupedObject(vcSide);
		controler.drawGroupedObject(vcPreview);
	}
	
	private void exportImage() {
		// Wraps the controler's image stack in an ImageJ image titled "Sections" and opens it in
		// its own ImageJ window.
		new ImagePlus("Sections", controler.getImageStack()).show();
	}
	
	/**
	 * Runs on each selection change in the group list; it hands the list to the controler so it
	 * can read the new index, then redraws all four views.
	 */
	public void valueChanged(ListSelectionEvent e) {
		controler.setGroupIndex(jListGroup);
		drawAllCanvas();
	}
	
	/**
	 * Toggles a group's visibility flag when a click in the list lands on the renderer's check
	 * box, turning list coordinates into coordinates inside the clicked cell.
	 */
	public void changeVisible(MouseEvent e) {
		// Find out which index is selected.
		Point p = e.getPoint();
		int index = jListGroup.locationToIndex(p);
		GroupListModel listModel = (GroupListModel) jListGroup.getModel();
		
		// locationToIndex returns -1 for an empty list and otherwise the nearest row, so a click
		// below the last row still maps to it; the check box hit test below decides.
		if (-1 < index && index < listModel.getSize()) {
			int x = e.getX();
			int y = e.getY();
			if (0 < index) {
				// The bounds of rows 0 to index-1 form one rectangle whose height is the total
				// height of the rows above, so subtracting it makes y local to the cell; with
				// 20-pixel rows, a click at y = 47 on row 2 becomes 47 - 40 = 7, while x is used
				// as is.
				Rectangle r = jListGroup.getCellBounds(0, index - 1);
				y -= r.height;
			}
			GroupCellRenderer renderer = (GroupCellRenderer) jListGroup.getCellRenderer();
			if (renderer.isInCheckBox(x, y)) {
				// Flips the stored flag, then redraws the canvases and repaints the list so the
				// check box shows the new state.
				listModel.setVisibleAt(index, !listModel.isVisibleAt(index));
				drawAllCanvas();
				jListGroup.repaint();
			}
		}
	}
	
	/**
	 * Drag handler shared by the top and side canvases. The focus index is set only by mouseMoved,
	 * which AWT does not send during a drag, so it still holds the object hovered before the
	 * press; if the press did not make that object current, nothing moves and oldX/oldY are left
	 * as they were.
	 */
	private void moveObject(ValmenoCanvas vc, int x, int y) {
		if (controler.getFocusObjectIndex() != controler.getCurrentObjectIndex()) {
			return; // Wrong canvas
		}	
		TransformedView transform = vc.getTransform();
		// The delta is taken from the previous drag event rather than from the press point, so
		// each event applies only the motion since the last one.
		int dx = x - oldX;
		int dy = y - oldY;
		// Index -1 means no object was picked, so the drag acts on the canvas background.
		if (controler.getCurrentObjectIndex() == -1) { // Background
			if (pressCtrl) { // Deform background image
				// Update its vertices
				vc.deformImage(oldX, oldY, x, y);
				controler.drawGroupedObject(vc);
				// Draw the focused handle
				vc.drawHandle(x, y);
			} else { // Translate the view
				// The screen image and the view matrix get the same delta, which keeps the
				// background and the projected objects aligned; only this canvas is redrawn.
				vc.translateScreen(dx, dy);
				transform.translateViewMx(dx, dy);
				controler.drawGroupedObject(vc);
			}
		} else { // Regular object
			// In the cursor group the drag moves the current vertex; otherwise it offsets
			// whichever object setFocusedObject last gave to this transform, which is the hovered
			// object because its search loop stops on the first match.
			if (jListGroup.getSelectedIndex() == ValmenoControler.GROUP_CURSOR) {
				// Move the vertex
				transform.moveVertex(controler.getCurrentVertexIndex(), dx, dy);
			} else { // Move the object
				transform.translateLocalOffset(dx, dy);
			}
			// Only the three grouped views are redrawn here; the section canvas is not.
			controler.drawGroupedObject(vcTop);
			controler.drawGroupedObject(vcSide);
			controler.drawGroupedObject(vcPreview);
		}
		// Stored only after a move has been applied, so the next delta starts from this point.
		oldX = x;
		oldY = y;
	}
	
	/**
	 * Press handler for the top and side canvases: records the press point as the drag origin,
	 * then asks the controler to make the focused vertex (cursor group) or the focused object (any
	 * other group) current.
	 */
	private void selectObject(int x, int y) {
		oldX = x;
		oldY = y;
		boolean repaint = false;
		// Cursor mode
		if (jListGroup.getSelectedIndex() == ValmenoControler.GROUP_CURSOR) {
			repaint = controler.setCurrentVertexFromFocus();
		}else {
			repaint = controler.setCurrentObjectFromFocus();
		}
		// Redraws only when the controler reports that the current item changed, so plain clicks
		// on the same item cost no redraw.
		if (repaint) {
			drawAllCanvas();
		}		
	}
	
	/**
	 * Hover handler for the top and side canvases that keeps the controler's focus in step with
	 * the pointer, using vertices in the cursor group and object centres otherwise.
	 */
	private void setFocusedObject(ValmenoCanvas vc, int x, int y) {
		TransformedView transform = vc.getTransform();
		int oldIndex;
		int newIndex;
		if (jListGroup.getSelectedIndex() == ValmenoControler.GROUP_CURSOR) {
			oldIndex = controler.getFocusVertexIndex();
			newIndex = transform.getActiveVertex(x, y);
			controler.setFocusVertexIndex(newIndex);
			// A negative vertex index means no vertex is under the pointer; the focus object is
			// then -1, so moveObject treats a drag as a background drag, and 0 when a vertex is
			// hit so it counts as a regular object.
			if (0 <= newIndex) {
				controler.setFocusObjectIndex(0);
			} else {
				controler.setFocusObjectIndex(-1);
			}
		}
		else {
			oldIndex = controler.getFocusObjectIndex();
			newIndex = -1;
			int groupIndex = jListGroup.getSelectedIndex();
			// Linear scan in list order: the first object whose centre contains the pointer wins,
			// so among overlapping objects the lower index is picked, and in an empty group
			// newIndex stays -1.
			for (int i = 0; i < controler.getObjectNumber(groupIndex); i++) {
				transform.setObject(controler.getObject(groupIndex, i));
				if (transform.isWithinCenter(x, y)) {
					newIndex = i;
					break;
				}
			}
			controler.setFocusObjectIndex(newIndex);
		}
		// Compares vertex indices in the cursor group and object indices otherwise; redrawing only
		// on a change keeps plain mouse motion from repainting three canvases on every event.
		if (oldIndex != newIndex) {
			controler.drawGroupedObject(vcTop);
			controler.drawGroupedObject(vcSide);
			controler.drawGroupedObject(vcPreview);
		}
	}
	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		jGroupFrame = new javax.swing.JFrame();
		jPanel1 = new javax.swing.JPanel();
		jPanelButtons = new javax.swing.JPanel();
		jButtonAddGroup = new javax.swing.JButton();
		jScrollPaneForList = new javax.swing.JScrollPane();
		jListGroup = new javax.swing.JList();
		panelStackMaker = new Panel();
		buttonAddSection = new Button();
		label1 = new Label();
		labelObjectNumber = new Label();
		jPanelSection = new javax.swing.JPanel();
		canvasSection = new sos.awt.JImageCanvas();
		jPanelPreview = new javax.swing.JPanel();
		canvasPreview = new sos.awt.JImageCanvas();
		jPanelTop = new javax.swing.JPanel();
		canvasTop = new sos.awt.JImageCanvas();
		jPanelSide = new javax.swing.JPanel();
		canvasSide = new sos.awt.JImageCanvas();
		jMenuBarMain = new javax.swing.JMenuBar();
		jMenuFile = new javax.swing.JMenu();
		jMenuItemNewSections = new javax.swing.JMenuItem();
		jMenuItemSetImage = new javax.swing.JMenuItem();
		jSeparator1 = new javax.swing.JSeparator();
		jMenuOpen = new javax.swing.JMenuItem();
		jMenuSave = new javax.swing.JMenuItem();
		jSeparator2 = new javax.swing.JSeparator();
		jMenuExport = new javax.swing.JMenu();
		jMenuItemImagesWindow = new javax.swing.JMenuItem();
		jMenuObject = new javax.swing.JMenu();
		jMenuItemSubdivide = new javax.swing.JMenuItem();
		jMenuItemToMesh = new javax.swing.JMenuItem();
		jMenuWindow = new javax.swing.JMenu();
		jCheckBoxMenuGroup = new javax.swing.JCheckBoxMenuItem();

		jGroupFrame.getContentPane().setLayout(
				new javax.swing.BoxLayout(jGroupFrame.getContentPane(),
						javax.swing.BoxLayout.Y_AXIS));

		jGroupFrame.setTitle("Group");
		jGroupFrame.setResizable(false);
		jGroupFrame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				jGroupFrameWindowClosing(evt);
			}
		});
		jPanel1.setLayout(new java.awt.BorderLayout());

		jButtonAddGroup.setText("ADD");
		jButtonAddGroup.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonAddGroupActionPerformed(evt);
			}
		});

		jPanelButtons.add(jButtonAddGroup);

		jPanel1.add(jPanelButtons, java.awt.BorderLayout.NORTH);

		jScrollPaneForList
				.setMaximumSize(new java.awt.Dimension(32767, 300));
		jScrollPaneForList.setMinimumSize(new java.awt.Dimension(120, 150));
		jScrollPaneForList.setPreferredSize(new java.awt.Dimension(120, 150));

		jListGroup.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		jListGroup.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jListGroupMouseClicked(evt);
			}
		});
		jScrollPaneForList.setViewportView(jListGroup);

		jPanel1.add(jScrollPaneForList, java.awt.BorderLayout.CENTER);

		jGroupFrame.getContentPane().add(jPanel1);

		buttonAddSection.setLabel("ADD"); // NOI18N
		buttonAddSection
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						buttonAddSectionActionPerformed(evt);
					}
				});
		panelStackMaker.add(buttonAddSection);

		label1.setText("Object number:"); // NOI18N
		panelStackMaker.add(label1);

		labelObjectNumber.setText("0");
		panelStackMaker.add(labelObjectNumber);

		getContentPane().setLayout(new java.awt.GridLayout(2, 2));

		setDefaultCloseOperation(
				javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Valmeno 0.5");
		addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				formKeyPressed(evt);
			}

			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				formKeyReleased(evt);
			}
		});
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});
		jPanelSection.setLayout(new java.awt.BorderLayout());

		jPanelSection.setBorder(javax.swing.BorderFactory
				.createTitledBorder(null, "Section (front-back)",
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.BOTTOM));
		canvasSection.setPreferredSize(new java.awt.Dimension(320, 240));
		canvasSection
				.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
					@Override
					public void mouseDragged(java.awt.event.MouseEvent evt) {
						canvasSectionMouseDragged(evt);
					}

					@Override
					public void mouseMoved(java.awt.event.MouseEvent evt) {
						canvasSectionMouseMoved(evt);
					}
				});
		canvasSection.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				canvasSectionMouseClicked(evt);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				canvasSectionMousePressed(evt);
			}
		});

		canvasSection
				.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
					public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
						canvasSectionMouseWheelMoved(evt);
					}
				});
		jPanelSection.add(canvasSection, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanelSection);

		jPanelPreview.setLayout(new java.awt.BorderLayout());

		jPanelPreview.setBorder(javax.swing.BorderFactory
				.createTitledBorder(null, "Preview",
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.BOTTOM));
		canvasPreview.setPreferredSize(new java.awt.Dimension(320, 240));
		canvasPreview
				.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
					@Override
					public void mouseDragged(java.awt.event.MouseEvent evt) {
						canvasPreviewMouseDragged(evt);
					}
				});
		canvasPreview.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				canvasPreviewMouseClicked(evt);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				canvasPreviewMousePressed(evt);
			}
		});

		canvasPreview
				.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
					public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
						canvasPreviewMouseWheelMoved(evt);
					}
				});
		jPanelPreview.add(canvasPreview, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanelPreview);

		jPanelTop.setLayout(new java.awt.BorderLayout());

		jPanelTop.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				"Top",
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.BOTTOM));
		canvasTop.setPreferredSize(new java.awt.Dimension(320, 240));
		canvasTop
				.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
					@Override
					public void mouseDragged(java.awt.event.MouseEvent evt) {
						canvasTopMouseDragged(evt);
					}

					@Override
					public void mouseMoved(java.awt.event.MouseEvent evt) {
						canvasTopMouseMoved(evt);
					}
				});
		canvasTop.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				canvasTopMouseClicked(evt);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				canvasTopMousePressed(evt);
			}
		});

		canvasTop
				.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
					public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
						canvasTopMouseWheelMoved(evt);
					}
				});
		jPanelTop.add(canvasTop, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanelTop);

		jPanelSide.setLayout(new java.awt.BorderLayout());

		jPanelSide.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				"Side",
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.BOTTOM));
		canvasSide.setPreferredSize(new java.awt.Dimension(320, 240));
		canvasSide
				.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
					@Override
					public void mouseDragged(java.awt.event.MouseEvent evt) {
						canvasSideMouseDragged(evt);
					}

					@Override
					public void mouseMoved(java.awt.event.MouseEvent evt) {
						canvasSideMouseMoved(evt);
					}
				});
		canvasSide.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				canvasSideMouseClicked(evt);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				canvasSideMousePressed(evt);
			}
		});

		canvasSide
				.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
					public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
						canvasSideMouseWheelMoved(evt);
					}
				});
		jPanelSide.add(canvasSide, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanelSide);

		jMenuBarMain.setAutoscrolls(true);

		jMenuFile.setText("File");

		jMenuItemNewSections.setText("New sections");
		jMenuItemNewSections.setOpaque(false);
		jMenuItemNewSections
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jMenuItemNewSectionsActionPerformed(evt);
					}
				});

		jMenuFile.add(jMenuItemNewSections);

		jMenuItemSetImage.setText("Set image");
		jMenuItemSetImage
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jMenuItemSetImageActionPerformed(evt);
					}
				});

		jMenuFile.add(jMenuItemSetImage);
		jMenuFile.add(jSeparator1);

		jMenuOpen.setText("Open");
		jMenuOpen.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMenuOpenActionPerformed(evt);
			}
		});

		jMenuFile.add(jMenuOpen);

		jMenuSave.setText("Save");
		jMenuSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMenuSaveActionPerformed(evt);
			}
		});

		jMenuFile.add(jMenuSave);
		jMenuFile.add(jSeparator2);

		jMenuExport.setText("Export");

		jMenuItemImagesWindow.setText("Image to ImageJ");
		jMenuItemImagesWindow
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jMenuItemImagesWindowActionPerformed(evt);
					}
				});

		jMenuExport.add(jMenuItemImagesWindow);

		jMenuFile.add(jMenuExport);

		jMenuBarMain.add(jMenuFile);

		jMenuObject.setText("Object");

		jMenuItemSubdivide.setText("Subdivide");
		jMenuItemSubdivide
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jMenuItemSubdivideActionPerformed(evt);
					}
				});

		jMenuObject.add(jMenuItemSubdivide);

		jMenuItemToMesh.setText("To mesh");
		jMenuItemToMesh
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jMenuItemToMeshActionPerformed(evt);
					}
				});

		jMenuObject.add(jMenuItemToMesh);

		jMenuBarMain.add(jMenuObject);

		jMenuWindow.setText("Window"); // NOI18N

		jCheckBoxMenuGroup.setSelected(true);
		jCheckBoxMenuGroup.setText("Group");
		jCheckBoxMenuGroup.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxMenuGroupItemStateChanged(evt);
			}
		});

		jMenuWindow.add(jCheckBoxMenuGroup);

		jMenuBarMain.add(jMenuWindow);

		setJMenuBar(jMenuBarMain);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Zooms the preview by 2 around the clicked point, or by 0.5 when Alt is held; the float
	 * literal .5f widens to exactly 0.5. Unlike the top and side views, no selection state is
	 * checked.
	 */
	private void canvasPreviewMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasPreviewMouseClicked
		double ratio = pressAlt ? .5f : 2;
		vcPreview.scaleScreen(ratio, evt.getX(), evt.getY());
		controler.drawGroupedObject(vcPreview);
	}// GEN-LAST:event_canvasPreviewMouseClicked

	private void jMenuItemSubdivideActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jMenuItemSubdivideActionPerformed
		// Redraws everything after subdividing, since the change can show in every view.
		controler.subdivideObject();
		drawAllCanvas();
	}// GEN-LAST:event_jMenuItemSubdivideActionPerformed

	private void canvasTopMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasTopMouseClicked
		// AWT delivers mousePressed before mouseClicked, so this check sees the state after
		// selectObject has run; zooming happens only when no object is current.
		if (controler.getCurrentObjectIndex() == -1) {
			double ratio = pressAlt ? .5f : 2;
			vcTop.scaleScreen(ratio, evt.getX(), evt.getY());
			controler.drawGroupedObject(vcTop);
		}
	}// GEN-LAST:event_canvasTopMouseClicked

	private void canvasSideMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSideMouseClicked
		if (controler.getCurrentObjectIndex() == -1) {
			double ratio = pressAlt ? .5f : 2;
			vcSide.scaleScreen(ratio, evt.getX(), evt.getY());
			controler.drawGroupedObject(vcSide);
		}
	}// GEN-LAST:event_canvasSideMouseClicked

	/**
	 * Change keyboard-modifier state.
	 * @param evt Key event
	 */
	private void formKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_formKeyReleased
		// These flags change only on key events delivered to this frame, so a modifier pressed
		// while another window has focus is not seen.
		if (evt.getKeyCode() == KeyEvent.VK_ALT) {
			pressAlt = false;
		} else if (evt.getKeyCode() == KeyEvent.VK_CONTROL) {
			pressCtrl = false;
			// Releasing Ctrl redraws every canvas, so views drawn during a Ctrl drag are replaced
			// by a full drawing.
			drawAllCanvas();
		}
	}// GEN-LAST:event_formKeyReleased

	/**
	 * Change keyboard-modifier state.
	 * @param evt Key event
	 */
	private void formKeyPressed(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_formKeyPressed
		if (evt.getKeyCode() == KeyEvent.VK_ALT) {
			pressAlt = true;
		} else if (evt.getKeyCode() == KeyEvent.VK_CONTROL) {
			pressCtrl = true;
		}
	}// GEN-LAST:event_formKeyPressed

	private void canvasSectionMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSectionMouseClicked
		// A current vertex index of -2 is the background image mode, where a click scales the
		// object's image by 2, or by 0.5 with Alt, around the pointer.
		if (controler.getCurrentVertexIndex() == -2) {
			double ratio = pressAlt ? .5f : 2;
			controler.scaleObjectScreen(ratio, evt.getX(), evt.getY());
		}
	}// GEN-LAST:event_canvasSectionMouseClicked

	private void canvasTopMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {// GEN-FIRST:event_canvasTopMouseWheelMoved
		// A positive wheel rotation (toward the user) zooms out slightly and a negative one zooms
		// in: one notch gives 1.05 or 0.95, three notches give 1.15 or 0.85.
		double ratio = 1 + (.05 * evt.getWheelRotation());
		vcTop.scaleScreen(ratio);
		controler.drawGroupedObject(vcTop);
	}// GEN-LAST:event_canvasTopMouseWheelMoved

	private void canvasSideMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {// GEN-FIRST:event_canvasSideMouseWheelMoved
		double ratio = 1 + (.05 * evt.getWheelRotation());
		vcSide.scaleScreen(ratio);
		controler.drawGroupedObject(vcSide);
	}// GEN-LAST:event_canvasSideMouseWheelMoved

	private void canvasPreviewMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {// GEN-FIRST:event_canvasPreviewMouseWheelMoved
		double ratio = 1 + (.05 * evt.getWheelRotation());
		vcPreview.scaleScreen(ratio);
		controler.drawGroupedObject(vcPreview);
	}// GEN-LAST:event_canvasPreviewMouseWheelMoved

	private void canvasSectionMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {// GEN-FIRST:event_canvasSectionMouseWheelMoved
		double ratio = 1 + (.05 * evt.getWheelRotation());
		// Unlike a click on the section canvas, the wheel scales the object screen whatever the
		// current vertex mode is.
		controler.scaleObjectScreen(ratio);
	}// GEN-LAST:event_canvasSectionMouseWheelMoved

	private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
		// The group frame is a separate window, so it is disposed here; JFrame runs window
		// listeners before its EXIT_ON_CLOSE default, so this happens before the program exits.
		jGroupFrame.setVisible(false);
		jGroupFrame.dispose();
	}// GEN-LAST:event_formWindowClosing

	private void canvasSectionMousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSectionMousePressed
		// Records the drag origin, then promotes the focused vertex to current, redrawing only the
		// section view when that changed.
		oldX = evt.getX();
		oldY = evt.getY();
		if (controler.setCurrentVertexFromFocus()) {
			controler.drawObject();
		}
	}// GEN-LAST:event_canvasSectionMousePressed

	private void canvasTopMouseMoved(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasTopMouseMoved
		setFocusedObject(vcTop, evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasTopMouseMoved

	private void canvasTopMousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasTopMousePressed
		selectObject(evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasTopMousePressed

	private void canvasTopMouseDragged(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasTopMouseDragged
		moveObject(vcTop, evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasTopMouseDragged

	private void canvasPreviewMousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasPreviewMousePressed
		oldX = evt.getX();
		oldY = evt.getY();
	}// GEN-LAST:event_canvasPreviewMousePressed

	private void canvasPreviewMouseDragged(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasPreviewMouseDragged
		// Rotates only while this frame is the active window, turning the pixel delta into
		// rotation amounts through rotateSensitivity.
		if (isActive()) {
			int dx = evt.getX() - oldX;
			int dy = evt.getY() - oldY;
			vcPreview.rotateView(dx * rotateSensitivity, dy * rotateSensitivity);
			controler.drawGroupedObject(vcPreview);
			oldX = evt.getX();
			oldY = evt.getY();
		}
	}// GEN-LAST:event_canvasPreviewMouseDragged

	private void jListGroupMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jListGroupMouseClicked
		// Only check box toggles are handled here; selection changes arrive separately through
		// valueChanged.
		changeVisible(evt);
	}// GEN-LAST:event_jListGroupMouseClicked

	private void jButtonAddGroupActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonAddGroupActionPerformed
		controler.addGroup();
	}// GEN-LAST:event_jButtonAddGroupActionPerformed

	private void jGroupFrameWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_jGroupFrameWindowClosing
		// The group frame keeps JFrame's default hide-on-close, so unticking the menu item keeps
		// it in step with the hidden frame.
		jCheckBoxMenuGroup.setSelected(false);
	}// GEN-LAST:event_jGroupFrameWindowClosing

	private void jCheckBoxMenuGroupItemStateChanged(
			java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxMenuGroupItemStateChanged
		// The menu item starts ticked, matching the constructor, which shows the group frame.
		jGroupFrame.setVisible(jCheckBoxMenuGroup.isSelected());
	}// GEN-LAST:event_jCheckBoxMenuGroupItemStateChanged

	private void canvasSectionMouseDragged(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSectionMouseDragged
		// The vertex index selects the mode: -2 is background image mode, -1 drags the whole
		// object, and 0 or more drags that vertex; values below -2 move nothing.
		int vertexIndex = controler.getCurrentVertexIndex();
		int dx = evt.getX() - oldX;
		int dy = evt.getY() - oldY;
		// Background image mode
		if (-2 == vertexIndex) {
			if (pressCtrl) {
				// With Ctrl held, the background image is rotated from both pointer positions;
				// without it, it is panned by the delta.
				controler.rotateObjectImage(oldX, oldY, evt.getX(), evt.getY());
			} else {
				controler.translateObjectScreen(dx, dy);
			}
		}
		// Draw mode
		else if (-1 <= vertexIndex) {
			// Move the object
			if (vertexIndex == -1) {
				controler.moveObject(dx, dy);
			} else { // Move the vertex
				controler.moveVertex(dx, dy);
			}
			// Only draw mode calls drawAllCanvas here.
			drawAllCanvas();
		}

		// Updated in every mode, so the next delta always starts from this event.
		oldX = evt.getX();
		oldY = evt.getY();
	}// GEN-LAST:event_canvasSectionMouseDragged

	private void canvasSectionMouseMoved(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSectionMouseMoved
		// Hovering only updates the focused vertex; a press then makes it current.
		controler.setFocusedVertex(evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasSectionMouseMoved

	private void canvasSideMouseDragged(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSideMouseDragged
		moveObject(vcSide, evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasSideMouseDragged

	private void canvasSideMousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSideMousePressed
		selectObject(evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasSideMousePressed

	private void canvasSideMouseMoved(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_canvasSideMouseMoved
		setFocusedObject(vcSide, evt.getX(), evt.getY());
	}// GEN-LAST:event_canvasSideMouseMoved

	/**
	 * Construct a mesh from the current group.
	 * @param evt Menu triggered event
	 */
	private void jMenuItemToMeshActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jMenuItemToMeshActionPerformed
		// Acts on the group that the controler currently has selected.
		controler.toMeshCurrentGroup();
	}// GEN-LAST:event_jMenuItemToMeshActionPerformed

	private void jMenuItemImagesWindowActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jMenuItemImagesWindowActionPerformed
		exportImage();
	}// GEN-LAST:event_jMenuItemImagesWindowActionPerformed

	private void jMenuSaveActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jMenuSaveActionPerformed
		// Only the top and side canvases are passed to save and load; the preview and section
		// views are not.
		controler.save(vcTop, vcSide);
	}// GEN-LAST:event_jMenuSaveActionPerformed

	private void jMenuOpenActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jMenuOpenActionPerformed
		controler.load(vcTop, vcSide);
		// Redraws every view so the loaded data replaces what was shown.
		drawAllCanvas();
	}// GEN-LAST:event_jMenuOpenActionPerformed

	/**
	 * Open a new window 
	 * @param evt Menu triggered event
	 */
	private void jMenuItemNewSectionsActionPerformed(java.awt.event.ActionEvent evt) {
	    // Show an new ImagePlus. IO.getImp may return null: then the current image stays.
	    ImagePlus imp = IO.getImp();
	    if (null == imp) {
	    	return;
	    }
	    currentImp = imp;
	    // The image has no window until it is shown, so show must run before getWindow.
	    currentImp.show();
	    ImageWindow iw = currentImp.getWindow();
	    
	    // Add the panel to make new sections.
	    iw.add(panelStackMaker);
	    // An AWT component has one parent, so adding the same panel to a new image window takes it
	    // out of any earlier one; pack resizes the window to fit it.
	    iw.pack();
	}
	
	/**
	 * Set the current window image to a given canvas.
	 * @param evt Menu triggered event
	 */
	private void jMenuItemSetImageActionPerformed(java.awt.event.ActionEvent evt) {
		// Recover the image. It is kept apart from currentImp, the image that ADD crops.
		ImagePlus imp = IO.getImp();
		if (null != imp) {
			// Ask the canvas that can be redraw.
			GenericDialog gd = new GenericDialog("Select distination");
			// The choice order fixes the index read below: 0 is Top and 1 is Side.
			gd.addChoice("Canvas: ", new String[] { "Top", "Side" }, "Top");
			gd.showDialog();
			if (gd.wasCanceled()) {
				return;
			}
			
			// Recover the background image.
			Image img = imp.getProcessor().createImage();
			
			// Set the background image to the proper canvas.
			int canvasIndex = gd.getNextChoiceIndex();
			// Only the top and side canvases can take a background image here; the redraw shows it
			// at once.
			switch (canvasIndex) {
			case 0:
				vcTop.setBackgroundImage(img);
				controler.drawGroupedObject(vcTop);
				break;
			case 1:
				vcSide.setBackgroundImage(img);
				controler.drawGroupedObject(vcSide);
				break;
			}

		}
	}
	
	/**
	 * Add a section to the object being drawn.
	 */
	private void buttonAddSectionActionPerformed(java.awt.event.ActionEvent evt) {
		// The cursor group holds vertices rather than section objects, so adding is refused there.
		if (jListGroup.getSelectedIndex() == ValmenoControler.GROUP_CURSOR) {
			IJ.error("Cannot add an object to the Cursor group !");
			return;
		}
		// ImageJ's crop returns a new processor for the selection's bounding area, or the whole
		// image when there is no selection, taken from the image opened through New sections.
		ImageProcessor ip = currentImp.getProcessor().crop();
		controler.addObject(ip);
		// Redraws all views so the new object appears at once.
		drawAllCanvas();
		
		// Update slice counter
		labelObjectNumber.setText(Integer.toString(controler.getCurrentObjectsNumber()));
	}
	
	/**
	 * The main entry point.
	 * 
	 * @param args
	 *            Command line arguments
	 */
	public static void main(String args[]) {
		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			// Swing widgets are built on the event dispatch thread, so the viewer is created
			// inside invokeLater.
			public void run() {
				new ValmenoViewer();
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private java.awt.Button buttonAddSection;
	/**
	 * Preview canvas; dragging rotates it and clicking or the wheel zooms it, with no object
	 * picking.
	 */
	private sos.awt.JImageCanvas canvasPreview;
	/**
	 * Section canvas; its handlers work on the controler's current vertex rather than on objects
	 * in the group.
	 */
	private sos.awt.JImageCanvas canvasSection;
	private sos.awt.JImageCanvas canvasSide;
	private sos.awt.JImageCanvas canvasTop;
	private javax.swing.JButton jButtonAddGroup;
	private javax.swing.JCheckBoxMenuItem jCheckBoxMenuGroup;
	private javax.swing.JFrame jGroupFrame;
	/**
	 * Group list whose selected index drives picking: GROUP_CURSOR switches the top and side views
	 * to vertex mode and blocks adding objects.
	 */
	private javax.swing.JList jListGroup;
	private javax.swing.JMenuBar jMenuBarMain;
	private javax.swing.JMenu jMenuExport;
	private javax.swing.JMenu jMenuFile;
	private javax.swing.JMenuItem jMenuItemImagesWindow;
	private javax.swing.JMenuItem jMenuItemNewSections;
	private javax.swing.JMenuItem jMenuItemSetImage;
	private javax.swing.JMenuItem jMenuItemSubdivide;
	private javax.swing.JMenuItem jMenuItemToMesh;
	private javax.swing.JMenu jMenuObject;
	private javax.swing.JMenuItem jMenuOpen;
	private javax.swing.JMenuItem jMenuSave;
	private javax.swing.JMenu jMenuWindow;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanelButtons;
	private javax.swing.JPanel jPanelPreview;
	private javax.swing.JPanel jPanelSection;
	private javax.swing.JPanel jPanelSide;
	private javax.swing.JPanel jPanelTop;
	private javax.swing.JScrollPane jScrollPaneForList;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	private java.awt.Label label1;
	/**
	 * Shows the controler's object count, refreshed after each added section.
	 */
	private java.awt.Label labelObjectNumber;
	/**
	 * Holds the section ADD button and counter; it is attached to the ImageJ window of each image
	 * opened through New sections.
	 */
	private Panel panelStackMaker;
	// End of variables declaration//GEN-END:variables
}
