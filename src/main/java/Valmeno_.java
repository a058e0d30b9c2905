import ij.plugin.PlugIn;

import valmeno.ValmenoViewer;

public class Valmeno_ implements PlugIn {

	public void run(String arg) {
		new ValmenoViewer();
	}

}
