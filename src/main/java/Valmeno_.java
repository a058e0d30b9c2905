import ij.plugin.PlugIn;

import valmeno.ValmenoViewer;

public class Valmeno_ implements PlugIn {

	public void run(String arg) {
		// built on the event dispatch thread: built on this one, the Group list could stay empty
		ValmenoViewer.main(new String[0]);
	}

}
