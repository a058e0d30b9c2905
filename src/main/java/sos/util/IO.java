package sos.util;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;

/**
 * image input through ImageJ.
 */
public class IO {

	/**
	 * ask for an image file with ImageJ's open dialog and open it, not shown.
	 * 
	 * @return the image, null if the dialog was cancelled
	 */
	public static ImagePlus getImp() {
		OpenDialog od = new OpenDialog("Open image");
		if (od.getFileName() == null) {
			return null;
		}
		return IJ.openImage(od.getPath());
	}
}
