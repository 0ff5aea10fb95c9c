package mote.ui.handlers;

import de.hpi.sam.mote.MoteFactory;
import de.hpi.sam.mote.TGGEngine;
import de.hpi.sam.mote.TransformationDirection;
import de.hpi.sam.mote.helpers.RuleSetTag;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.ui.dialogs.ResourceDialog;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler is used to execute a transformation between two existing models (e.g., if one has been
 * edited manually).
 * A wizard asks the user to provide two model files (source and target model files) and a rule catalog
 * for the transformation. After that the transformation is performed.
 */
public class TransformModelsFromFileHandler extends AbstractHandler {

	/**
	 * The index of the rule catalog selected in the model selection page.
	 */
	private int selectedRuleCatalogIndex = 0;
	/**
	 * The URI of the source model entered in the model selection page.
	 */
	private URI selectedSourceModel = null;
	/**
	 * The URI of the target model entered in the model selection page.
	 */
	private URI selectedTargetModel = null;
	/**
	 * The transformation direction selected in the model selection page.
	 */
	private TransformationDirection selectedTransformationDirection = TransformationDirection.FORWARD;
	
	/**
	 * Whether a forward or reverse run synchronizes the existing models instead of overwriting the
	 * created one. The consistency check never reads this flag. It is kept on the handler rather
	 * than the wizard, so the choice carries over into the next wizard opened by this handler.
	 */
	private boolean selectedSynchronize = false;
		
	/**
	 * The tgg engine that is used to perform transformations and to determine the available transformation
	 * rule catalogs.
	 */
	private TGGEngine tggEngine;
	/**
	 * A list of tags of available transformation rule catalogs.
	 */
	private List<RuleSetTag> availableRuleSetTags = new LinkedList<>();
	
	/**
	 * Set at the start of each execute call and used by the wizard's dialogs. It stays null until
	 * the command has run once.
	 */
	private IWorkbenchWindow window;
	/**
	 * The constructor.
	 */
	public TransformModelsFromFileHandler() {
		super();
		
		// Create a new instance of the tgg Engine.
		this.tggEngine = MoteFactory.eINSTANCE.createTGGEngine();
		// The engine must be initialized before it is asked for rule sets. The catalog list is
		// read only once, here, so catalogs that become available later are not offered by this
		// handler instance.
		this.tggEngine.initializeEngine();
		
		// Get the tags of the available transformation rule catalogs.
		this.availableRuleSetTags.addAll(this.tggEngine.getAvailableRuleSets().values());
	
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// The checked variant throws an ExecutionException when there is no active window, so
		// window is not null past this line.
		window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
		// There has to be at least one transformation rule catalog installed.
		if (this.availableRuleSetTags.size() > 0){
			
			// Open the wizard that performs the transformation.
			SynchronizeModelsWizard wiz = new SynchronizeModelsWizard();
		    // A fresh wizard and page are built on every execution. Only the handler fields keep
		    // earlier selections, and the page reads them back to preselect its controls.
		    WizardDialog dialog = new WizardDialog(window.getShell(), wiz);
			dialog.open();
		}
		// If no rule catalogs installed show a message and cancel the operation.
		else{
			MessageDialog.openWarning(window.getShell(), "No transformation rule catalogs found.", "No transformation rule catalog could be found. Please install a transformation rule catalog.");
		}
		
		// The handler produces no result value.
		return null;
	}
	
	/**
	 * This is the wizard that performs the transformation.
	 */
	private class SynchronizeModelsWizard extends Wizard{
		
		/**
		 * The wizard page that asks the user for source and target model name and the transformation direction.
		 */
		private InputModelFilesPage page1;
		
		/**
		 * The constructor.
		 */
		public SynchronizeModelsWizard(){
			super();

		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.wizard.Wizard#addPages()
		 */
		public void addPages() {
			// No title image is used for the page.
			page1 = new InputModelFilesPage("Synchronize models", "Enter a source and target model to be synchronized and\na rule catalog that contains the transformation rules.", null);
			this.addPage(page1);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.wizard.Wizard#performFinish()
		 */
		public boolean performFinish() {
			
			// Check if selected source model file name is valid.
			if (TransformModelsFromFileHandler.this.selectedSourceModel == null){
				MessageDialog.openError(this.getShell(), "Enter Source Model File Name", "Please enter a source model file name.");
				// The model text fields are not editable, so focus goes to the Browse button, the
				// only way to set the URI. Returning false keeps the wizard open.
				page1.buttonOpenSourceModel.forceFocus();
				return false;
			}
			// Check if selected target model file name is valid.
			if (TransformModelsFromFileHandler.this.selectedTargetModel == null){
				MessageDialog.openError(this.getShell(), "Enter Target Model File Name", "Please enter a target model file name.");
				page1.buttonOpenTargetModel.forceFocus();
				return false;
			}
			
			
			// Start transformation depending on the selected transformation direction.
			try {
				
				// If the transformation direction is FORWARD or REVERSE, the model transformation is executed.
				if (TransformModelsFromFileHandler.this.selectedTransformationDirection == TransformationDirection.FORWARD || TransformModelsFromFileHandler.this.selectedTransformationDirection == TransformationDirection.REVERSE){
					
					// Create a progress monitor and start the transformation.
					ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(this.getShell());
					
					// The first argument forks the run off the UI thread, and the second makes it
					// non-cancelable. The rule set ID is resolved now, so the runnable receives a
					// plain string. The index into availableRuleSetTags matches the combo item
					// index because the combo was filled by iterating that same list. Failures
					// reach the catch block below as an InvocationTargetException.
					progressMonitorDialog.run(true, false, new TransformModelsFromFileRunnable(TransformModelsFromFileHandler.this.tggEngine, TransformModelsFromFileHandler.this.selectedSourceModel, TransformModelsFromFileHandler.this.selectedTargetModel, TransformModelsFromFileHandler.this.selectedTransformationDirection, TransformModelsFromFileHandler.this.availableRuleSetTags.get(TransformModelsFromFileHandler.this.selectedRuleCatalogIndex).getRuleSetID(), TransformModelsFromFileHandler.this.selectedSynchronize));
				}
				// If the transformation direction is set to MAPPING, then the two models are checked for consistency.
				else {
					// A direction other than FORWARD, REVERSE or MAPPING does nothing, and the
					// wizard still closes.
					if (TransformModelsFromFileHandler.this.selectedTransformationDirection == TransformationDirection.MAPPING){
						
						// The consistency check runs on the UI thread with a NullProgressMonitor,
						// so no progress dialog is shown. It does not receive the synchronize
						// flag.
						EList<EList<EObject>> list = TransformModelsFromFileHandler.this.tggEngine.checkConsistencyOfFiles(TransformModelsFromFileHandler.this.selectedSourceModel, TransformModelsFromFileHandler.this.selectedTargetModel, TransformModelsFromFileHandler.this.availableRuleSetTags.get(TransformModelsFromFileHandler.this.selectedRuleCatalogIndex).getRuleSetID(), new NullProgressMonitor());
						
						// The code treats entry 0 as the uncovered source elements and entry 1 as
						// the uncovered target elements, so the result must have at least two
						// entries.
						EList<EObject> uncoveredSourceElements = list.get(0);
						EList<EObject> uncoveredTargetElements = list.get(1);
						
						// If both list are empty, then the models are consistent.
						if ((uncoveredSourceElements.isEmpty() && uncoveredTargetElements.isEmpty())){
							
							MessageDialog.openInformation(this.getShell(), "Models are consistent", "The two models are consistent.");
						}
						// Otherwise the models are not consistent (which means that there are elements in both models that cannot be assigned to each other).
						else {
							
							String message = "";
							
							// The case where both lists are empty was handled above. If only one
							// side has leftovers, that model merely has extra elements. For
							// example, 0 uncovered source elements and 3 uncovered target elements
							// give the "additional elements" message for the target. Leftovers on
							// both sides mean the models are not consistent.
							if (uncoveredSourceElements.isEmpty() && !uncoveredTargetElements.isEmpty()){
								message = "The two models are consistent but the target model contains additional elements.";
							}
							else if (!uncoveredSourceElements.isEmpty() && uncoveredTargetElements.isEmpty()){
								message = "The two models are consistent but the source model contains additional elements.";
							}
							else{
								message = "The two models are not consistent.";
							}
							
							// Show the result to the user and offer to save the uncovered elements.
							SaveLogWizard saveLogWizard = new SaveLogWizard(message, uncoveredSourceElements, uncoveredTargetElements, TransformModelsFromFileHandler.this.selectedSourceModel, TransformModelsFromFileHandler.this.selectedTargetModel);
							WizardDialog dialog = new WizardDialog(window.getShell(), saveLogWizard);
							dialog.open();
						}
					}
				}

			} 
			catch (Exception ex){
				// Any failure, including a wrapped transformation error, is only reported. The
				// wizard still closes because the method returns true below.
				ex.printStackTrace();
				MessageDialog.openError(this.getShell(), "Error During Transformation", "An error occurred during transformation:\r\n\r\n" + ex.toString());
			}

			return true;
		}
		
		/**
		 * The wizard page that asks the user for source and target model name and the transformation direction.
		 */
		private class InputModelFilesPage extends WizardPage{

			private Button buttonTransformationReverse;

			private Button buttonTransformationForward;

			private Button buttonCheckConsistency;

			private Label labelTransformationDirection;

			private Button buttonOpenTargetModel;

			private Text textTargetModel;

			private Label labelTargetModel;

			private Text textSourceModel;

			private Button buttonOpenSourceModel;

			private Label labelSourceModel;

			private Combo comboRuleCatalogs;

			private Label labelRuleCatalog;
			private Button buttonSynchronize;

			/**
			 * The constructor.
			 * 
			 * @param pageName
			 */
			protected InputModelFilesPage(String pageName) {
				super(pageName);
				
			}
			
			/**
			 * The constructor.
			 * 
			 * @param pageName
			 * @param title
			 * @param titleImage
			 */
			protected InputModelFilesPage(String pageName, String title, ImageDescriptor titleImage) {
				super(pageName, title, titleImage);
				
			}

			/* (non-Javadoc)
			 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
			 */
			public void createControl(Composite parent) {
				
				// Create the main composite.
				Composite compositeMain = new Composite(parent, SWT.NONE);
				// This is a three-column grid, so every row must fill exactly three cells. The
				// empty labels below pad the first or third column so that each control lands in
				// its intended column.
				GridLayout gridLayout = new GridLayout(3, false);
				compositeMain.setLayout(gridLayout);
				
				// TRANSFORMATION RULE CATALOG
				labelRuleCatalog = new Label(compositeMain, SWT.NONE);
				labelRuleCatalog.setText("Rule Catalog");
				labelRuleCatalog.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

				comboRuleCatalogs = new Combo(compositeMain, SWT.DROP_DOWN | SWT.READ_ONLY);
				comboRuleCatalogs.setToolTipText("Select a transformation rule catalog.");
				comboRuleCatalogs.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				
				// Add all installed transformation rule catalogs.
				for (RuleSetTag ruleSetTag : TransformModelsFromFileHandler.this.availableRuleSetTags){
					comboRuleCatalogs.add(ruleSetTag.getRuleSetName());
				}
				
				// Preselect the selected rule.
				comboRuleCatalogs.select(TransformModelsFromFileHandler.this.selectedRuleCatalogIndex);
				
				// Remember the selected rule catalog index.
				comboRuleCatalogs.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
						this.widgetSelected(e);
					}
					public void widgetSelected(SelectionEvent e) {
						// This index is later passed to availableRuleSetTags.get in performFinish,
						// so it must stay a valid position in that list.
						TransformModelsFromFileHandler.this.selectedRuleCatalogIndex = InputModelFilesPage.this.comboRuleCatalogs.getSelectionIndex();
						
					}
				});
				
				Label emptyLabel = new Label(compositeMain, SWT.NONE);
				emptyLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				// TRANSFORMATION DIRECTION
				labelTransformationDirection = new Label(compositeMain, SWT.NONE);
				labelTransformationDirection.setText("Transformation Direction");
				labelTransformationDirection.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				buttonTransformationForward = new Button(compositeMain, SWT.RADIO | SWT.LEFT);
				buttonTransformationForward.setText("Forward Transformation");
				buttonTransformationForward.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				buttonTransformationForward.setToolTipText("This transformation creates the target and the correspondence model from a source model.");
				buttonTransformationForward.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
						this.widgetSelected(e);
						
					}
					public void widgetSelected(SelectionEvent e) {
						
						TransformModelsFromFileHandler.this.selectedTransformationDirection = TransformationDirection.FORWARD;
					}
				});
	  
				Label emptyLabel1 = new Label(compositeMain, SWT.NONE);
				emptyLabel1.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				Label emptyLabel2 = new Label(compositeMain, SWT.NONE);
				emptyLabel2.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

				buttonTransformationReverse = new Button(compositeMain, SWT.RADIO | SWT.LEFT);
				buttonTransformationReverse.setText("Reverse Transformation");
				buttonTransformationReverse.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				buttonTransformationReverse.setToolTipText("This transformation creates the source and the correspondence model from a target model.");
				buttonTransformationReverse.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
						this.widgetSelected(e);
						
					}
					public void widgetSelected(SelectionEvent e) {
						
						TransformModelsFromFileHandler.this.selectedTransformationDirection = TransformationDirection.REVERSE;
					}
				});

				Label emptyLabel3 = new Label(compositeMain, SWT.NONE);
				emptyLabel3.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				Label emptyLabel4 = new Label(compositeMain, SWT.NONE);
				emptyLabel4.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

				buttonCheckConsistency = new Button(compositeMain, SWT.RADIO | SWT.LEFT);
				buttonCheckConsistency.setText("Check Consistency");
				buttonCheckConsistency.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				buttonCheckConsistency.setToolTipText("Check if the two models are consistent.");
				buttonCheckConsistency.addSelectionListener(new SelectionListener() {

					public void widgetSelected(SelectionEvent e) {
						
						TransformModelsFromFileHandler.this.selectedTransformationDirection = TransformationDirection.MAPPING;
					}

					public void widgetDefaultSelected(SelectionEvent e) {
						this.widgetSelected(e);
					}
				});
				
				// Preselect the radio button of the selected transformation direction.
				switch (TransformModelsFromFileHandler.this.selectedTransformationDirection){
					case FORWARD: buttonTransformationForward.setSelection(true); break;
					case REVERSE: buttonTransformationReverse.setSelection(true); break;
					case MAPPING: buttonCheckConsistency.setSelection(true); break;
				}
				
				Label emptyLabel5 = new Label(compositeMain, SWT.NONE);
				emptyLabel5.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				// SOURCE MODEL
				labelSourceModel = new Label(compositeMain, SWT.HORIZONTAL | SWT.LEFT);
				labelSourceModel.setText("Source Model");
				labelSourceModel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

				textSourceModel = new Text(compositeMain, SWT.BORDER | SWT.SINGLE);
				textSourceModel.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
				// Read-only, so the URI can only change through the Browse dialog, which keeps the
				// displayed text and selectedSourceModel in sync.
				textSourceModel.setEditable(false);
				textSourceModel.setToolTipText("Name of the source model of the transformation.");
				
				// Initialize the display text with the selected source model.
				if (TransformModelsFromFileHandler.this.selectedSourceModel != null){
					this.textSourceModel.setText(TransformModelsFromFileHandler.this.selectedSourceModel.toString());
				}
				
				buttonOpenSourceModel = new Button(compositeMain, SWT.PUSH | SWT.CENTER);
				buttonOpenSourceModel.setText("Browse...");
				buttonOpenSourceModel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				buttonOpenSourceModel.setToolTipText("Browse for a source model file.");
				buttonOpenSourceModel.addSelectionListener(new SelectionListener() {

					public void widgetSelected(SelectionEvent e) {
						
						// Open a dialog to enable file selection.

						ResourceDialog d = new ResourceDialog(window.getShell(), "Select Source Model", SWT.OPEN | SWT.SINGLE);
						
						// Cancelling keeps the previous selection. Confirming with no URI clears
						// it, which makes performFinish reject the page.
						if (d.open() == Window.OK) {
							if (d.getURIs().size() > 0){
								// The dialog allows a single selection, so only the first URI is
								// used.
								TransformModelsFromFileHandler.this.selectedSourceModel = d.getURIs().get(0);
								textSourceModel.setText(TransformModelsFromFileHandler.this.selectedSourceModel.toString());
							}
							else {
								TransformModelsFromFileHandler.this.selectedSourceModel = null;
								textSourceModel.setText("");
							}
						}
						
					}

					public void widgetDefaultSelected(SelectionEvent e) {
						this.widgetSelected(e);
					}
				});

				// TARGET MODEL
				labelTargetModel = new Label(compositeMain, SWT.NONE);
				labelTargetModel.setText("Target Model");
				labelTargetModel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				textTargetModel = new Text(compositeMain, SWT.BORDER | SWT.SINGLE);
				textTargetModel.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
				textTargetModel.setEditable(false);
				textTargetModel.setToolTipText("Name of the target model of the transformation.");
				
				// Initialize the display text with the selected target model.
				if (TransformModelsFromFileHandler.this.selectedTargetModel != null){
					// The page is recreated for each wizard, so the previously chosen target is
					// shown again here.
					this.textTargetModel.setText(TransformModelsFromFileHandler.this.selectedTargetModel.toString());
				}
				
				buttonOpenTargetModel = new Button(compositeMain, SWT.PUSH | SWT.CENTER);
				buttonOpenTargetModel.setText("Browse...");
				buttonOpenTargetModel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				buttonOpenTargetModel.setToolTipText("Browse for a target model.");
				buttonOpenTargetModel.addSelectionListener(new SelectionListener() {

					public void widgetSelected(SelectionEvent e) {
						// Open a dialog to enable file selection.

						ResourceDialog d = new ResourceDialog(window.getShell(), "Select Target Model", SWT.OPEN | SWT.SINGLE);
						
						// Same rules as for the source model: cancel keeps the old value, and
						// confirming an empty selection clears it.
						if (d.open() == Window.OK) {
							if (d.getURIs().size() > 0){
								TransformModelsFromFileHandler.this.selectedTargetModel = d.getURIs().get(0);
								
								textTargetModel.setText(TransformModelsFromFileHandler.this.selectedTargetModel.toString());
							}
							else {
								TransformModelsFromFileHandler.this.selectedTargetModel = null;
								textTargetModel.setText("");
							}
						}
					}

					public void widgetDefaultSelected(SelectionEvent e) {
						
						this.widgetSelected(e);
					}
				});

				Label emptyLabel6 = new Label(compositeMain, SWT.NONE);
				emptyLabel6.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
				
				buttonSynchronize = new Button(compositeMain, SWT.CHECK);
				buttonSynchronize.setText("Synchronize Models");
				buttonSynchronize.setToolTipText("If checked, the source and target models will be synchronized. Otherwise the model that will be created by the transformation will be overwritten.");
				buttonSynchronize.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

				// The checkbox starts from the stored flag, so the setting persists between wizard
				// runs of this handler.
				buttonSynchronize.setSelection(TransformModelsFromFileHandler.this.selectedSynchronize);
				
				buttonSynchronize.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent e) {
						this.widgetSelected(e);
					}
					public void widgetSelected(SelectionEvent e) {
						
						// This flag only affects forward and reverse transformations. The
						// consistency check never receives it.
						TransformModelsFromFileHandler.this.selectedSynchronize = buttonSynchronize.getSelection();
					}
				});
				
				// Specify the main composite as the control of the wizard page.
				this.setControl(compositeMain);
			}

		}

	}

}
