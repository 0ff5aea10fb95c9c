package mote.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.hpi.sam.mote.MoteFactory;
import de.hpi.sam.mote.TGGEngine;
import de.hpi.sam.mote.TransformationDirection;
import de.hpi.sam.mote.impl.TransformationException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import mote.ui.example.WorkbenchExample;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.ui.dialogs.ResourceDialog;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command as the workbench example does and uses the wizard through its own widgets.
 */
public class TransformModelsFromFileHandlerTest {

	/**
	 * The folder of the model files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The window that stands for the workbench window.
	 */
	private Shell window;

	/**
	 * The handler under test.
	 */
	private TransformModelsFromFileHandler handler = new TransformModelsFromFileHandler();

	/**
	 * What the user saw: the titles of the message dialogs, and whether the wizard stayed open.
	 */
	private final List<String> seen = new ArrayList<>();

	/**
	 * The first error thrown by a step on the display thread.
	 */
	private Throwable failure;

	/**
	 * Opens the window and starts closing each message dialog, noting its title.
	 */
	@Before
	public void openWindow() {
		this.window = new Shell(Display.getDefault());
		this.closeMessages();
	}

	/**
	 * Closes the window.
	 */
	@After
	public void closeWindow() {
		this.window.dispose();
	}

	/**
	 * Notes and closes the open message dialogs, and looks again later.
	 */
	private void closeMessages() {
		this.when(shell -> shell.getData() instanceof MessageDialog, message -> {
			this.seen.add(message.getText());
			((Window) message.getData()).close();
			this.closeMessages();
		});
	}

	/**
	 * Runs a step on the first visible shell that the test accepts, once there is one, while the window is open.
	 * 
	 * @param which Accepts the shell.
	 * @param step The step; an error in it is kept and closes every dialog.
	 */
	private void when(Predicate<Shell> which, Consumer<Shell> step) {
		Display.getDefault().timerExec(20, () -> {
			if (this.window.isDisposed()) {
				return;
			}
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.isVisible() && which.test(shell)) {
					try {
						step.accept(shell);
					}
					catch (Throwable e) {
						this.failure = this.failure == null ? e : this.failure;
						for (Shell open : Display.getDefault().getShells()) {
							if (open.getData() instanceof Window) {
								((Window) open.getData()).close();
							}
						}
					}
					return;
				}
			}
			this.when(which, step);
		});
	}

	/**
	 * Runs the command, with the given steps on its wizard, and closes the wizard if they leave it open.
	 * 
	 * @param steps The steps on the wizard's shell.
	 * @throws Throwable What the command or a step threw.
	 */
	private void runCommand(Consumer<Shell> steps) throws Throwable {
		this.when(shell -> shell.getData() instanceof WizardDialog, wizard -> {
			steps.accept(wizard);
			if (!wizard.isDisposed()) {
				wizard.close();
			}
		});
		this.handler.execute(WorkbenchExample.createEvent(this.window));
		if (this.failure != null) {
			throw this.failure;
		}
	}

	/**
	 * Runs the command, chooses the direction and the model files, and presses Finish.
	 * 
	 * @param direction The label of the direction's radio button.
	 * @param source The source model file.
	 * @param target The target model file.
	 * @param synchronize Whether to check "Synchronize Models".
	 * @throws Throwable What the command or a step threw.
	 */
	private void transform(String direction, File source, File target, boolean synchronize) throws Throwable {
		this.runCommand(wizard -> {
			click(button(wizard, direction, 0));
			if (synchronize) {
				click(button(wizard, "Synchronize Models", 0));
			}
			this.browse(wizard, 0, source.getPath());
			this.browse(wizard, 1, target.getPath());
			this.finish(wizard);
		});
	}

	/**
	 * Runs the command to check two models for consistency and notes the message of the
	 * SaveLogWizard, with the given steps on it, if it opens.
	 * 
	 * @param source The source model file.
	 * @param target The target model file.
	 * @param steps The steps on the SaveLogWizard's shell.
	 * @throws Throwable What the command or a step threw.
	 */
	private void check(File source, File target, Consumer<Shell> steps) throws Throwable {
		this.when(shell -> shell.getData() instanceof WizardDialog && ((WizardDialog) shell.getData()).getCurrentPage().getWizard() instanceof SaveLogWizard, log -> {
			this.seen.add(find(log, Text.class, null, 0).getText());
			steps.accept(log);
			if (!log.isDisposed()) {
				log.close();
			}
		});
		this.transform("Check Consistency", source, target, false);
	}

	/**
	 * Chooses a file with a Browse... button.
	 * 
	 * @param shell The shell of the button.
	 * @param index The index of the Browse... button.
	 * @param uri What to type: a path or a URI.
	 */
	private void browse(Shell shell, int index, String uri) {
		this.when(dialog -> dialog.getData() instanceof ResourceDialog, dialog -> {
			find(dialog, Text.class, null, 0).setText(uri);
			click(button(dialog, "OK", 0));
		});
		click(button(shell, "Browse...", index));
	}

	/**
	 * Presses Finish and notes whether the wizard stayed open; then closes it.
	 * 
	 * @param wizard The wizard's shell.
	 */
	private void finish(Shell wizard) {
		click(button(wizard, "&Finish", 0));
		if (!wizard.isDisposed()) {
			this.seen.add("open");
		}
	}

	/**
	 * Writes an Ecore model file.
	 * 
	 * @param name The file name.
	 * @param classifiers The XML of the package's classifiers.
	 * @return The file.
	 * @throws Exception If it can't be written.
	 */
	private File model(String name, String classifiers) throws Exception {
		File file = new File(this.folder.getRoot(), name);
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ecore:EPackage xmi:version=\"2.0\""
				+ " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"p\">" + classifiers + "</ecore:EPackage>");
		return file;
	}

	/**
	 * @param name The name of the class.
	 * @return The XML of a class.
	 */
	private static String eClass(String name) {
		return "<eClassifiers xsi:type=\"ecore:EClass\" name=\"" + name + "\"/>";
	}

	/**
	 * Finds a button by its text.
	 * 
	 * @param parent Where to look.
	 * @param text The text.
	 * @param index How many buttons with that text come before it.
	 * @return The button.
	 */
	private static Button button(Composite parent, String text, int index) {
		return find(parent, Button.class, text, index);
	}

	/**
	 * Finds a control of a type, in the order of the widget tree.
	 * 
	 * @param <T> The type.
	 * @param parent Where to look.
	 * @param type The type.
	 * @param text The text of a button, or null for any control of the type.
	 * @param index How many such controls come before it.
	 * @return The control.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text, int index) {
		List<T> found = new ArrayList<>();
		collect(parent, type, text, found);
		return found.get(index);
	}

	/**
	 * Collects the controls of a type below a composite.
	 * 
	 * @param <T> The type.
	 * @param parent Where to look.
	 * @param type The type.
	 * @param text The text of a button, or null for any control of the type.
	 * @param found Receives the controls.
	 */
	private static <T extends Control> void collect(Composite parent, Class<T> type, String text, List<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				collect((Composite) child, type, text, found);
			}
		}
	}

	/**
	 * Selects a button as a click does.
	 * 
	 * @param button The button.
	 */
	private static void click(Button button) {
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * A forward transformation writes the target model from the source model.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void forwardTransformationWritesTargetModel() throws Throwable {
		File target = new File(this.folder.getRoot(), "target.ecore");
		this.transform("Forward Transformation", this.model("source.ecore", eClass("A") + eClass("B")), target, false);
		String written = Files.readString(target.toPath());
		assertTrue(written, written.contains("name=\"A\"") && written.contains("name=\"B\""));
		assertEquals(List.of(), this.seen);
	}

	/**
	 * A reverse transformation writes the source model from the target model.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void reverseTransformationWritesSourceModel() throws Throwable {
		File source = new File(this.folder.getRoot(), "source.ecore");
		this.transform("Reverse Transformation", source, this.model("target.ecore", eClass("C") + "<eClassifiers xsi:type=\"ecore:EClass\" name=\"D\" eSuperTypes=\"#//C\"/>"), false);
		String written = Files.readString(source.toPath());
		assertTrue(written, written.contains("name=\"C\"") && written.contains("name=\"D\" eSuperTypes=\"#//C\""));
	}

	/**
	 * Synchronizing keeps an edit to a corresponding element of the existing model and removes the
	 * element without a counterpart; a run without it overwrites that model.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void synchronizeKeepsEditOfExistingModel() throws Throwable {
		File source = this.model("source.ecore", eClass("A") + eClass("B"));
		File target = this.model("target.ecore", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"A\" abstract=\"true\"/>" + eClass("X"));
		this.transform("Forward Transformation", source, target, true);
		String synchronized_ = Files.readString(target.toPath());
		assertTrue(synchronized_, synchronized_.contains("name=\"A\" abstract=\"true\"") && synchronized_.contains("name=\"B\""));
		assertFalse(synchronized_.contains("name=\"X\""));

		this.handler = new TransformModelsFromFileHandler();
		this.transform("Forward Transformation", source, target, false);
		assertFalse(Files.readString(target.toPath()).contains("abstract"));
	}

	/**
	 * Finish without a source or a target model shows an error and keeps the wizard open.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void finishWithoutModelFileKeepsWizardOpen() throws Throwable {
		File source = this.model("source.ecore", eClass("A"));
		this.runCommand(wizard -> {
			this.finish(wizard);
			this.browse(wizard, 0, source.getPath());
			this.finish(wizard);
		});
		assertEquals(List.of("Enter Source Model File Name", "open", "Enter Target Model File Name", "open"), this.seen);
	}

	/**
	 * A source file that is no model shows an error.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void fileThatIsNoModelShowsError() throws Throwable {
		File source = this.folder.newFile("source.ecore");
		Files.writeString(source.toPath(), "no model");
		this.transform("Forward Transformation", source, new File(this.folder.getRoot(), "target.ecore"), false);
		assertEquals(List.of("Error During Transformation"), this.seen);
	}

	/**
	 * The runnable wraps the engine's TransformationException.
	 */
	@Test
	public void runnableWrapsTransformationException() {
		TGGEngine engine = MoteFactory.eINSTANCE.createTGGEngine();
		engine.initializeEngine();
		URI missing = URI.createFileURI(new File(this.folder.getRoot(), "missing.ecore").getPath());
		TransformModelsFromFileRunnable runnable = new TransformModelsFromFileRunnable(engine, missing, missing,
				TransformationDirection.FORWARD, engine.getAvailableRuleSets().keySet().iterator().next(), false);
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> runnable.run(new NullProgressMonitor()));
		assertTrue(e.getCause() instanceof TransformationException);
	}

	/**
	 * Two corresponding models are consistent.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void correspondingModelsAreConsistent() throws Throwable {
		this.check(this.model("source.ecore", eClass("A")), this.model("target.ecore", eClass("A")), log -> {});
		assertEquals(List.of("Models are consistent"), this.seen);
	}

	/**
	 * Extra elements in the target, in the source and on both sides give their messages; the log
	 * names the uncovered elements of both sides.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void uncoveredElementsGiveMessageAndLog() throws Throwable {
		File a = this.model("a.ecore", eClass("A"));
		File ab = this.model("ab.ecore", eClass("A") + eClass("B"));
		File ac = this.model("ac.ecore", eClass("A") + eClass("C"));
		File logFile = new File(this.folder.getRoot(), "check.log");
		this.check(a, ab, log -> {});
		this.check(ab, a, log -> {});
		this.check(ab, ac, log -> {
			this.browse(log, 0, URI.createFileURI(logFile.getPath()).toString());
			this.finish(log);
		});
		assertEquals(List.of("The two models are consistent but the target model contains additional elements.",
				"The two models are consistent but the source model contains additional elements.", "The two models are not consistent."), this.seen);
		String written = Files.readString(logFile.toPath());
		assertTrue(written, written.matches("(?s).*source elements:\nEClass B\n.*target elements:\nEClass C\n"));
	}

	/**
	 * Finish without a log file shows an error, keeps the wizard open and writes nothing.
	 * 
	 * @throws Throwable On failure.
	 */
	@Test
	public void finishWithoutLogFileShowsError() throws Throwable {
		this.check(this.model("a.ecore", eClass("A")), this.model("b.ecore", eClass("B")), this::finish);
		assertEquals(List.of("The two models are not consistent.", "Enter Log File Name", "open"), this.seen);
		assertEquals(2, this.folder.getRoot().list().length);
	}

}
