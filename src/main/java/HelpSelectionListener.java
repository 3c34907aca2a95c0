/*
 * Opens a help window when a widget is selected: a resizable shell holding an embedded browser
 * that loads data/help.html under dico.usrdir. A HelpTitleListener copies each page title onto
 * that window. Both selection callbacks take the same path.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

class HelpSelectionListener implements SelectionListener 
{
    public void widgetDefaultSelected(SelectionEvent arg0) {
        Shell sh=new Shell(SWT.SHELL_TRIM);
        sh.setLayout(new FillLayout());
        sh.setSize(1000, 600);
        dico.center(sh);
        Browser browser;
        try
        {
            browser = new Browser(sh, SWT.NONE);
        }
        catch(SWTError e )
        {
            MessageBox messageBox = new MessageBox(dico.shell, SWT.ICON_ERROR | SWT.OK);
            messageBox.setMessage("Browser cannot be initialized.");
            messageBox.setText("Exit");
            messageBox.open();
            return;
        }
        browser.addTitleListener(new HelpTitleListener(this,sh));
        browser.setUrl(dico.usrdir+"/data/help.html");
        System.out.print("browser setup");
        sh.open();
    }

    public void widgetSelected(SelectionEvent arg0) {
        this.widgetDefaultSelected(arg0);
    }
}
