/*
 * Shows the message in a modal error dialog with no owner window.
 */
package misc;

import javax.swing.JOptionPane;

public class ErrorDialog
{
	public static void show(String message)
	{
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
