package mote.ui.handlers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.emf.common.ui.dialogs.ResourceDialog;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * This wizard shows the result of a consistency check to the user and offers to save the uncovered
 * elements of both models to a log file.
 */
public class SaveLogWizard extends Wizard {

	/**
	 * The result of the consistency check.
	 */
	private String message;
	/**
	 * The source model elements that have no counterpart in the target model.
	 */
	private EList<EObject> uncoveredSourceElements;
	/**
	 * The target model elements that have no counterpart in the source model.
	 */
	private EList<EObject> uncoveredTargetElements;
	/**
	 * The URI of the source model.
	 */
	private URI sourceModel;
	/**
	 * The URI of the target model.
	 */
	private URI targetModel;
	/**
	 * The URI of the log file entered in the page. It stays null until a log file is chosen.
	 */
	private URI selectedLogFile = null;
	/**
	 * The wizard page that shows the result and asks the user for the log file.
	 */
	private SaveLogPage page1;

	/**
	 * The constructor.
	 * 
	 * @param message The result of the consistency check.
	 * @param uncoveredSourceElements The source model elements without a counterpart.
	 * @param uncoveredTargetElements The target model elements without a counterpart.
	 * @param sourceModel The URI of the source model.
	 * @param targetModel The URI of the target model.
	 */
	public SaveLogWizard(String message, EList<EObject> uncoveredSourceElements, EList<EObject> uncoveredTargetElements, URI sourceModel, URI targetModel) {
		super();
		this.message = message;
		this.uncoveredSourceElements = uncoveredSourceElements;
		this.uncoveredTargetElements = uncoveredTargetElements;
		this.sourceModel = sourceModel;
		this.targetModel = targetModel;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		// No title image is used for the page.
		page1 = new SaveLogPage("Save log", "Choose a log file to save the elements that have no\ncounterpart in the other model.", null);
		this.addPage(page1);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {

		// Check if a log file was chosen. Returning false keeps the wizard open.
		if (this.selectedLogFile == null) {
			MessageDialog.openError(this.getShell(), "Enter Log File Name", "Please enter a log file name.");
			page1.buttonOpenLogFile.forceFocus();
			return false;
		}

		// Build the log: the result, the two models, then the uncovered elements of each side.
		StringBuilder log = new StringBuilder(this.message).append("\n\nSource model: ").append(this.sourceModel).append("\nTarget model: ").append(this.targetModel).append("\n\nUncovered source elements:\n");
		for (EObject element : this.uncoveredSourceElements) {
			log.append(getLabel(element)).append('\n');
		}
		log.append("\nUncovered target elements:\n");
		for (EObject element : this.uncoveredTargetElements) {
			log.append(getLabel(element)).append('\n');
		}

		// The dialog gives an EMF URI, so the log is written through EMF's URI converter.
		try (Writer writer = new OutputStreamWriter(URIConverter.INSTANCE.createOutputStream(this.selectedLogFile), StandardCharsets.UTF_8)) {
			writer.write(log.toString());
		}
		catch (IOException ex) {
			MessageDialog.openError(this.getShell(), "Error Writing Log", "The log file could not be written:\r\n\r\n" + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * Describes an element by its type and its name, or its URI fragment where it has no name.
	 * 
	 * @param element The element.
	 * @return The description.
	 */
	private static String getLabel(EObject element) {
		EStructuralFeature nameFeature = element.eClass().getEStructuralFeature("name");
		Object name = nameFeature == null ? null : element.eGet(nameFeature);
		return element.eClass().getName() + " " + (name != null ? name : EcoreUtil.getURI(element).fragment());
	}

	/**
	 * The wizard page that shows the result and the uncovered elements and asks the user for the log file.
	 */
	private class SaveLogPage extends WizardPage {

		/**
		 * The text that shows the chosen log file.
		 */
		private Text textLogFile;

		/**
		 * The button that opens the dialog to choose the log file.
		 */
		private Button buttonOpenLogFile;

		/**
		 * The constructor.
		 * 
		 * @param pageName
		 * @param title
		 * @param titleImage
		 */
		protected SaveLogPage(String pageName, String title, ImageDescriptor titleImage) {
			super(pageName, title, titleImage);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
		 */
		public void createControl(Composite parent) {

			// Create the main composite. This is a three-column grid of a label, a control and a button.
			Composite compositeMain = new Composite(parent, SWT.NONE);
			compositeMain.setLayout(new GridLayout(3, false));

			// RESULT, SOURCE MODEL AND TARGET MODEL
			this.createText(compositeMain, "Result", SaveLogWizard.this.message, 2);
			this.createText(compositeMain, "Source Model", SaveLogWizard.this.sourceModel.toString(), 2);
			this.createText(compositeMain, "Target Model", SaveLogWizard.this.targetModel.toString(), 2);

			// UNCOVERED ELEMENTS
			this.createList(compositeMain, "Uncovered Source Elements", SaveLogWizard.this.uncoveredSourceElements);
			this.createList(compositeMain, "Uncovered Target Elements", SaveLogWizard.this.uncoveredTargetElements);

			// LOG FILE
			textLogFile = this.createText(compositeMain, "Log File", "", 1);
			textLogFile.setToolTipText("Name of the log file.");

			buttonOpenLogFile = new Button(compositeMain, SWT.PUSH | SWT.CENTER);
			buttonOpenLogFile.setText("Browse...");
			buttonOpenLogFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
			buttonOpenLogFile.setToolTipText("Browse for a log file.");
			buttonOpenLogFile.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent e) {

					// Open a dialog to enable file selection.
					ResourceDialog d = new ResourceDialog(SaveLogPage.this.getShell(), "Select Log File", SWT.SAVE | SWT.SINGLE);

					// Cancelling keeps the previous selection. Confirming with no URI clears it.
					if (d.open() == Window.OK) {
						if (d.getURIs().size() > 0) {
							SaveLogWizard.this.selectedLogFile = d.getURIs().get(0);
							textLogFile.setText(SaveLogWizard.this.selectedLogFile.toString());
						}
						else {
							SaveLogWizard.this.selectedLogFile = null;
							textLogFile.setText("");
						}
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					this.widgetSelected(e);
				}
			});

			// Specify the main composite as the control of the wizard page.
			this.setControl(compositeMain);
		}

		/**
		 * Adds a row of a label and a read-only text.
		 * 
		 * @param parent The main composite.
		 * @param label The text of the label.
		 * @param text The text shown.
		 * @param columns The number of columns the text spans.
		 * @return The text.
		 */
		private Text createText(Composite parent, String label, String text, int columns) {
			this.createLabel(parent, label);
			Text textRow = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
			textRow.setText(text);
			textRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, columns, 1));
			return textRow;
		}

		/**
		 * Adds a row of a label and a list of elements, each by its type and name.
		 * 
		 * @param parent The main composite.
		 * @param label The text of the label.
		 * @param elements The elements.
		 */
		private void createList(Composite parent, String label, EList<EObject> elements) {
			this.createLabel(parent, label);
			List list = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			for (EObject element : elements) {
				list.add(getLabel(element));
			}
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			gridData.heightHint = 80;
			list.setLayoutData(gridData);
		}

		/**
		 * Adds the label of a row.
		 * 
		 * @param parent The main composite.
		 * @param text The text of the label.
		 */
		private void createLabel(Composite parent, String text) {
			Label labelRow = new Label(parent, SWT.NONE);
			labelRow.setText(text);
			labelRow.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
		}

	}

}
