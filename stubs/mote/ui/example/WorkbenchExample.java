/*
 * Stand-in for the Eclipse workbench, which can't run here: a main window with a menu entry that
 * runs the command "Transform Models From File" through the real handler, as the workbench does.
 */
package mote.ui.example;

import java.lang.reflect.Proxy;
import java.util.Collections;

import mote.ui.handlers.TransformModelsFromFileHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens the main window and runs the command from its menu.
 */
public class WorkbenchExample {

	/**
	 * Creates the event with which the workbench runs a command in a window.
	 * 
	 * @param shell The window, handed on as the active workbench window.
	 * @return The event.
	 */
	public static ExecutionEvent createEvent(Shell shell) {
		// Only the window's shell is asked for.
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(IWorkbenchWindow.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, arguments) -> method.getName().equals("getShell") ? shell : null);
		EvaluationContext context = new EvaluationContext(null, window);
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);
		return new ExecutionEvent(null, Collections.emptyMap(), null, context);
	}

	/**
	 * Opens the main window and runs until it is closed.
	 * 
	 * @param args Not used.
	 */
	public static void main(String[] args) {
		// Create the main window.
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Workbench");
		shell.setSize(600, 400);

		// The workbench creates the handler once and calls it for each run of the command.
		TransformModelsFromFileHandler handler = new TransformModelsFromFileHandler();
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		MenuItem modelsItem = new MenuItem(menuBar, SWT.CASCADE);
		modelsItem.setText("Models");
		Menu modelsMenu = new Menu(shell, SWT.DROP_DOWN);
		modelsItem.setMenu(modelsMenu);
		MenuItem commandItem = new MenuItem(modelsMenu, SWT.PUSH);
		commandItem.setText("Transform Models From File");
		commandItem.addListener(SWT.Selection, e -> {
			try {
				handler.execute(createEvent(shell));
			}
			catch (ExecutionException ex) {
				ex.printStackTrace();
			}
		});

		// Run until the window is closed.
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

}
