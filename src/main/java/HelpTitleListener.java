/*
 * Mirrors each page title reported by the help browser onto the shell it was given, keeping window
 * and page titles in step.
 */
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.widgets.Shell;

class HelpTitleListener implements TitleListener
{ 
	private final Shell shell; 
	HelpTitleListener(HelpSelectionListener o,final Shell shell)
	{
	   this.shell = shell;
	}
 
	public void changed(TitleEvent event) 
	{
		shell.setText(event.title); // window title = page title
	}
}
