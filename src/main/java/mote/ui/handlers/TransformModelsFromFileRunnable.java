package mote.ui.handlers;

import de.hpi.sam.mote.TGGEngine;
import de.hpi.sam.mote.TransformationDirection;
import de.hpi.sam.mote.impl.TransformationException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This runnable is used to perform a model transformation between two model files.
 */
public class TransformModelsFromFileRunnable implements IRunnableWithProgress {

	/**
	 * The tgg engine that is used to perform the transformation.
	 */
	private TGGEngine tggEngine;
	/**
	 * The URI of the source model of the transformation.
	 */
	private URI selectedSourceModel;
	/**
	 * The URI of the target model of the transformation.
	 */
	private URI selectedTargetModel;
	/**
	 * The transformation direction.
	 */
	private TransformationDirection selectedTransformationDirection;
	/**
	 * The identifier of the rule catalog that is used for the transformation.
	 */
	private String ruleSetID;

	/**
	 * Passed unchanged to transformFromFiles. When true, the existing models are synchronized
	 * rather than the created model being overwritten.
	 */
	private boolean synchronize;
	
	/**
	 * The constructor.
	 * 
	 * @param tggEngine The TGGEngine that is used for performing the transformation.
	 * @param selectedSourceModel The source model.
	 * @param selectedTargetModel The target model.
	 * @param selectedTransformationDirection The transformation direction.
	 * @param ruleSetID The id of the transformation rule catalog that is used for the transformation.
	 * @param selectedSynchronize Whether the source and target models are synchronized.
	 */
	public TransformModelsFromFileRunnable(TGGEngine tggEngine, URI selectedSourceModel, URI selectedTargetModel,
			TransformationDirection selectedTransformationDirection, String ruleSetID, boolean selectedSynchronize) {
		
		// The runnable keeps its own references, so later changes to the handler's selection
		// fields do not affect a running transformation.
		super();
		this.tggEngine = tggEngine;
		this.selectedSourceModel = selectedSourceModel;
		this.selectedTargetModel = selectedTargetModel;
		this.selectedTransformationDirection = selectedTransformationDirection;
		this.ruleSetID = ruleSetID;
		this.synchronize = selectedSynchronize;
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		// Only TransformationException is caught. It is wrapped below because run may throw only
		// InvocationTargetException or InterruptedException.
		try {

			/*
			 * Transform the model files in the selected transformation direction.
			 */
			this.tggEngine.transformFromFiles(this.selectedSourceModel, this.selectedTargetModel, this.selectedTransformationDirection, this.ruleSetID, this.synchronize, monitor);

		}
		catch (TransformationException e) {
			e.printStackTrace();
			// ProgressMonitorDialog.run rethrows this to the wizard, which displays it in an error
			// dialog.
			throw new InvocationTargetException(e);
			
		} 

	}

}
