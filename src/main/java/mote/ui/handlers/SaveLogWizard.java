package mote.ui.handlers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.wizard.Wizard;

/**
 * This wizard shows the result of a consistency check and offers to save the uncovered elements to a log.
 */
public class SaveLogWizard extends Wizard {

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
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		return true;
	}

}
