/*
 * Stand-in for the TGG engine of the engine plug-in, which no registry serves. It offers one rule
 * catalog: elements correspond when they are of the same class, have the same name (where their
 * class has a name attribute) and their containers correspond, roots to roots.
 */
package de.hpi.sam.mote;

import de.hpi.sam.mote.helpers.RuleSetTag;
import de.hpi.sam.mote.impl.TransformationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Transforms model files into each other and checks them for consistency.
 */
public class TGGEngine {

	/**
	 * The identifier of the one rule catalog.
	 */
	private static final String RULE_SET_ID = "sameClassAndName";

	/**
	 * The available rule catalogs by their identifiers.
	 */
	private final Map<String, RuleSetTag> ruleSets = new LinkedHashMap<>();

	/**
	 * Makes the rule catalog available.
	 */
	public void initializeEngine() {
		this.ruleSets.put(RULE_SET_ID, new RuleSetTag(RULE_SET_ID, "Same Class and Name"));
	}

	/**
	 * @return The available rule catalogs by their identifiers.
	 */
	public Map<String, RuleSetTag> getAvailableRuleSets() {
		return this.ruleSets;
	}

	/**
	 * Reads one model file and writes the other.
	 * 
	 * @param source The source model.
	 * @param target The target model.
	 * @param direction FORWARD writes the target model, REVERSE the source model.
	 * @param ruleSetID The identifier of the rule catalog.
	 * @param synchronize Whether an existing created model is updated instead of overwritten.
	 * @param monitor Receives the progress.
	 * @throws TransformationException If the catalog is unknown or a model can't be read or written.
	 */
	public void transformFromFiles(URI source, URI target, TransformationDirection direction, String ruleSetID,
			boolean synchronize, IProgressMonitor monitor) throws TransformationException {
		// The reverse direction reads the target model and writes the source model.
		URI from = direction == TransformationDirection.REVERSE ? target : source;
		URI to = fileURI(direction == TransformationDirection.REVERSE ? source : target);
		monitor.beginTask("Transforming " + from, 3);
		ResourceSet resourceSet = this.createResourceSet(ruleSetID);
		Resource given = load(resourceSet, from);
		monitor.worked(1);

		// Update the existing model, or overwrite the created model with a copy of the given one.
		Resource created;
		if (synchronize && resourceSet.getURIConverter().exists(to, null)) {
			created = load(resourceSet, to);
			this.synchronize(given.getContents(), created.getContents());
		}
		else {
			created = resourceSet.createResource(to);
			created.getContents().addAll(EcoreUtil.copyAll(given.getContents()));
		}
		monitor.worked(1);

		// Write the created model.
		try {
			created.save(null);
		}
		catch (IOException e) {
			throw new TransformationException("Could not save the model " + to + ": " + e.getMessage(), e);
		}
		monitor.done();
	}

	/**
	 * Finds the elements of two model files that have no counterpart in the other.
	 * 
	 * @param source The source model.
	 * @param target The target model.
	 * @param ruleSetID The identifier of the rule catalog.
	 * @param monitor Not used.
	 * @return The uncovered source elements, then the uncovered target elements, nested ones included.
	 * @throws TransformationException If the catalog is unknown or a model can't be read.
	 */
	public EList<EList<EObject>> checkConsistencyOfFiles(URI source, URI target, String ruleSetID,
			IProgressMonitor monitor) throws TransformationException {
		// Match both models, roots to roots.
		ResourceSet resourceSet = this.createResourceSet(ruleSetID);
		List<EObject> uncoveredSources = new ArrayList<>();
		List<EObject> uncoveredTargets = new ArrayList<>();
		this.match(load(resourceSet, source).getContents(), load(resourceSet, target).getContents(), new HashMap<>(),
				uncoveredSources, uncoveredTargets);

		// An uncovered element leaves its contents uncovered too.
		EList<EList<EObject>> result = new BasicEList<>();
		for (List<EObject> uncovered : List.of(uncoveredSources, uncoveredTargets)) {
			EList<EObject> elements = new BasicEList<>();
			for (EObject element : uncovered) {
				elements.add(element);
				element.eAllContents().forEachRemaining(elements::add);
			}
			result.add(elements);
		}
		return result;
	}

	/**
	 * Creates a resource set that reads .ecore files as Ecore models and any other file as XMI.
	 * 
	 * @param ruleSetID The identifier of the rule catalog.
	 * @return The resource set.
	 * @throws TransformationException If the catalog is unknown.
	 */
	private ResourceSet createResourceSet(String ruleSetID) throws TransformationException {
		// Only the catalogs made available are known.
		if (!this.ruleSets.containsKey(ruleSetID)) {
			throw new TransformationException("Unknown rule catalog " + ruleSetID, null);
		}
		ResourceSet resourceSet = new ResourceSetImpl();
		Map<String, Object> factories = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
		factories.put("ecore", new EcoreResourceFactoryImpl());
		factories.put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
		resourceSet.getPackageRegistry().put(EcorePackage.eNS_URI, EcorePackage.eINSTANCE);
		return resourceSet;
	}

	/**
	 * Loads a model file.
	 * 
	 * @param resourceSet The resource set to load it into.
	 * @param uri The file, a URI or a plain path.
	 * @return The loaded resource.
	 * @throws TransformationException If the file is missing or is no model.
	 */
	private static Resource load(ResourceSet resourceSet, URI uri) throws TransformationException {
		try {
			return resourceSet.getResource(fileURI(uri), true);
		}
		catch (RuntimeException e) {
			throw new TransformationException("Could not load the model " + uri + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param uri A URI or a plain path.
	 * @return The URI, with a plain path made an absolute file URI, so that references within a saved
	 *         model stay relative.
	 */
	private static URI fileURI(URI uri) {
		return uri.isRelative() ? URI.createFileURI(new File(uri.toString()).getAbsolutePath()) : uri;
	}

	/**
	 * Pairs each given element with the first free element of the other list that corresponds to it,
	 * then the contents of each pair alike.
	 * 
	 * @param given The elements to find counterparts for.
	 * @param other The candidates.
	 * @param counterparts Receives each given element's counterpart.
	 * @param uncoveredGiven Receives the given elements without a counterpart.
	 * @param uncoveredOther Receives the other elements without a counterpart.
	 */
	private void match(List<EObject> given, List<EObject> other, Map<EObject, EObject> counterparts,
			List<EObject> uncoveredGiven, List<EObject> uncoveredOther) {
		List<EObject> free = new ArrayList<>(other);
		for (EObject element : given) {
			EObject counterpart = free.stream().filter(candidate -> corresponds(element, candidate)).findFirst().orElse(null);
			if (counterpart == null) {
				uncoveredGiven.add(element);
				continue;
			}
			free.remove(counterpart);
			counterparts.put(element, counterpart);
			this.match(element.eContents(), counterpart.eContents(), counterparts, uncoveredGiven, uncoveredOther);
		}
		uncoveredOther.addAll(free);
	}

	/**
	 * @param a An element.
	 * @param b Another element.
	 * @return Whether both are of the same class and, where it has a name attribute, have the same name.
	 */
	private static boolean corresponds(EObject a, EObject b) {
		EStructuralFeature name = a.eClass().getEStructuralFeature("name");
		return a.eClass() == b.eClass() && (name == null || Objects.equals(a.eGet(name), b.eGet(name)));
	}

	/**
	 * Updates an existing model from the given one, keeping what corresponds.
	 * 
	 * @param given The roots of the given model.
	 * @param existing The roots of the existing model.
	 */
	@SuppressWarnings("unchecked")
	private void synchronize(List<EObject> given, List<EObject> existing) {
		Map<EObject, EObject> counterparts = new HashMap<>();
		List<EObject> uncoveredGiven = new ArrayList<>();
		List<EObject> uncoveredExisting = new ArrayList<>();
		this.match(given, existing, counterparts, uncoveredGiven, uncoveredExisting);

		// Remove the existing elements without a counterpart.
		for (EObject element : uncoveredExisting) {
			EcoreUtil.delete(element, true);
		}

		// Add copies of the given elements without one, their references pointing at the counterparts.
		Copier copier = new Copier() {
			private static final long serialVersionUID = 1L;

			@Override
			public EObject get(Object key) {
				EObject copy = super.get(key);
				return copy != null ? copy : counterparts.get(key);
			}
		};
		for (EObject element : uncoveredGiven) {
			EObject copy = copier.copy(element);
			EObject container = counterparts.get(element.eContainer());
			EStructuralFeature feature = element.eContainmentFeature();
			if (container == null) {
				existing.add(copy);
			}
			else if (feature.isMany()) {
				((List<EObject>) container.eGet(feature)).add(copy);
			}
			else {
				container.eSet(feature, copy);
			}
		}
		copier.copyReferences();
	}

}
