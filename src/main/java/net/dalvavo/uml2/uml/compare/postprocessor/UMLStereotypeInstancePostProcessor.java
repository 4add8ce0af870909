/*
 * Turns dynamic stereotype applications in a comparison into converted copies so they can be
 * matched like ordinary model elements, then turns merged copies back into stereotype
 * applications. postMatch copies every stereotype application on each side with one shared copier
 * and swaps each copy into its Match. It stores each copy in a generated UML resource keyed by the
 * original resource URI, records the original URI in a MatchUriAdapter, and re-matches the copies'
 * contents with a proximity matcher that uses StereotypeEditionDistance. postComparison adds
 * refined differences from the extension change factories and makes slot differences depend on
 * differences of their defining features. MergedInstanceAdapter, attached to the comparison in
 * postMatch, rebuilds stereotype applications when a side is redefined and closes the generated
 * resources when it is removed from the comparison.
 */
package net.dalvavo.uml2.uml.compare.postprocessor;

import shared.ElementCopier;
import shared.ElementCopierBase;
import shared.ComparisonAdapterBase;
import shared.ExtensionAddChangeFactory;
import shared.ExtensionChangeFactory;
import shared.ExtensionRemoveChangeFactory;
import shared.MatchElements;
import shared.ProfileRedefiner;
import shared.ResourceCloser;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

import net.dalvavo.emf.common.ecore.TypeCasts;
import net.dalvavo.uml2.umlx.ElementValue;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.compare.AttributeChange;
import org.eclipse.emf.compare.CompareFactory;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.DifferenceSource;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.MatchResource;
import org.eclipse.emf.compare.ReferenceChange;
import org.eclipse.emf.compare.internal.postprocessor.factories.IChangeFactory;
import org.eclipse.emf.compare.internal.utils.ComparisonUtil;
import org.eclipse.emf.compare.match.eobject.DefaultWeightProvider;
import org.eclipse.emf.compare.match.eobject.EditionDistance;
import org.eclipse.emf.compare.match.eobject.ProximityEObjectMatcher;
import org.eclipse.emf.compare.match.eobject.WeightProvider;
import org.eclipse.emf.compare.match.eobject.WeightProviderDescriptorRegistryImpl;
import org.eclipse.emf.compare.match.eobject.internal.WeightProviderDescriptorImpl;
import org.eclipse.emf.compare.postprocessor.IPostProcessor;
import org.eclipse.emf.compare.utils.IEqualityHelper;
import org.eclipse.emf.compare.utils.MatchUtil;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class UMLStereotypeInstancePostProcessor extends UMLUtil implements IPostProcessor {

	/**
	 * Shared by InstanceCopier.logMessage, which reports values it could not convert.
	 */
	private static final Logger logger = LoggerFactory.getLogger(UMLStereotypeInstancePostProcessor.class);

	/**
	 * Factories keyed by the Diff subclass each one produces; collectRefinedChanges offers every
	 * difference to each of them in insertion order.
	 */
	private final Map<Class<? extends Diff>, IChangeFactory> changeFactories;

	public UMLStereotypeInstancePostProcessor() {
		// Built through an overridable method, so an override runs during construction, before any
		// subclass field initialisers have run.
		changeFactories = createChangeFactories();
	}

	/**
	 * Creates the change factories used by this post-processor, keyed by their extension kind.
	 *
	 * @return A collection of change factories for post-processors.
	 */
	protected Map<Class<? extends Diff>, IChangeFactory> createChangeFactories() {
		// Insertion order fixes the order in which factories are tried, and putIfAbsent keeps the
		// first factory listed for a kind: if two factories reported the same kind, only the
		// earlier one would ever be used.
		final Map<Class<? extends Diff>, IChangeFactory> factories = new LinkedHashMap<>();
		for (IChangeFactory factory : Arrays.asList(new ExtensionChangeFactory(), new ExtensionRemoveChangeFactory(), new ExtensionAddChangeFactory())) {
			factories.putIfAbsent(factory.getExtensionKind(), factory);
		}
		return factories;
	}

	@Override
	public void postMatch(Comparison comparison, Monitor monitor) {
		// A null Monitor stays null, and SubMonitor.convert accepts null, so progress reporting is
		// optional.
		final IProgressMonitor progressMonitor = monitor != null ? BasicMonitor.toIProgressMonitor(monitor) : null;
		final SubMonitor subMonitor = SubMonitor.convert(progressMonitor);
		// Three units, one for each split(1): copying, registering the copies, and matching their
		// contents.
		subMonitor.beginTask("Converting stereotype applications to instance specifications.", 3); //$NON-NLS-1$

		final EcoreUtil.Copier copier = copyMatchedElements(comparison, subMonitor.split(1));
		// Even with nothing copied, an adapter with a null resource map is attached so that merges
		// still convert instance specifications back; unsetTarget then has nothing to release.
		if (copier.isEmpty()) {
			comparison.eAdapters().add(new MergedInstanceAdapter(null));
		} else {
			// Register converted instances and then match the features of these instances
			matchContents(comparison, createConvertedMatches(comparison, copier, subMonitor.split(1)), subMonitor.split(1));
		}

		subMonitor.done();
	}

	/**
	 * Copies are made through one copier for all matches and sides, so the map it returns links
	 * each original to its copy for createConvertedMatches.
	 */
	protected EcoreUtil.Copier copyMatchedElements(Comparison comparison, IProgressMonitor monitor) {
		final SubMonitor subMonitor = SubMonitor.convert(monitor);
		final EcoreUtil.Copier result = new ElementCopier(false);

		// Each side of a match is tested on its own, so a match whose left is a stereotype
		// application and whose right is a plain element has only its left copied.
		for (Iterator<Match> it = comparison.getMatches().iterator(); it.hasNext();) {
			Match match = it.next();
			EObject left = match.getLeft();
			if (left != null && isStereotypeApplication(left)) {
				result.copy(left);
			}
			EObject right = match.getRight();
			if (right != null && isStereotypeApplication(right)) {
				result.copy(right);
			}
			EObject origin = match.getOrigin();
			if (origin != null && isStereotypeApplication(origin)) {
				result.copy(origin);
			}
		}

		// Runs only after every copy exists, so a reference from one stereotype application to
		// another copied one is redirected to the copy rather than the original.
		result.copyReferences();
		subMonitor.done();
		return result;
	}

	protected Set<Match> createConvertedMatches(Comparison comparison, EcoreUtil.Copier copier, IProgressMonitor monitor) {
		final SubMonitor subMonitor = SubMonitor.convert(monitor);
		// One tick per copier entry; the extra unit is consumed by done().
		subMonitor.beginTask("Register the converted instance specifications for comparison.", copier.size() + 1); //$NON-NLS-1$

		// Collection of generated match resources. Every converted instance is attached to one.
		Map<URI, MatchResource> generatedResources = new HashMap<>();

		// A linked set keeps copier order, and each match appears once even when its left, right
		// and origin keys were all copied.
		Set<Match> newMatches = new LinkedHashSet<>();
		// Copier entries with no match in the comparison are skipped but still count toward
		// progress.
		for (Map.Entry<EObject, EObject> next : copier.entrySet()) {
			EObject key = next.getKey();
			Match match = comparison.getMatch(key);
			if (match != null) {
				final EObject copy = next.getValue();
				// Taken from the original before it is replaced; it holds both the resource URI
				// and the fragment that later locate the original again.
				final URI keyUri = EcoreUtil.getURI(key);
				// Sides are told apart by identity, checked left first, then right; anything else
				// is taken to be the origin.
				if (match.getLeft() == key) {
					match.setLeft(copy);
					addToResource(generatedResources, copy, keyUri, DifferenceSource.LEFT);
					// Only left and right URIs are recorded, so MatchUriAdapter.resolveElement
					// never returns an original from the origin side.
					MatchUriAdapter.getOrCreate(match, true).leftUri = keyUri;
				} else if (match.getRight() == key) {
					match.setRight(copy);
					addToResource(generatedResources, copy, keyUri, DifferenceSource.RIGHT);
					MatchUriAdapter.getOrCreate(match, true).rightUri = keyUri;
				} else {
					assert match.getOrigin() == key;
					match.setOrigin(copy);
					addToResource(generatedResources, copy, keyUri, null);
				}
				newMatches.add(match);
			}
			subMonitor.worked(1);
		}

		// Generated match resources become part of the comparison; the adapter keeps the same map
		// so it can close and remove them later.
		comparison.getMatchedResources().addAll(generatedResources.values());
		comparison.eAdapters().add(new MergedInstanceAdapter(generatedResources));
		subMonitor.done();
		return newMatches;
	}

	protected void matchContents(Comparison comparison, Collection<? extends Match> matches, IProgressMonitor monitor) {
		final SubMonitor subMonitor = SubMonitor.convert(monitor);
		// Two ticks per match: one each while collecting contents, and matches.size() more handed
		// to the matcher.
		subMonitor.beginTask("Matching instance specification contents.", matches.size() * 2); //$NON-NLS-1$

		boolean threeWay = comparison.isThreeWay();

		List<Iterator<EObject>> leftContents = new ArrayList<>();
		List<Iterator<EObject>> rightContents = new ArrayList<>();
		// Two-way comparisons use an immutable empty list, which is never added to because of the
		// threeWay guard below.
		List<Iterator<EObject>> originContents = threeWay ? new ArrayList<>() : Collections.emptyList();
		for (Match next : matches) {
			// Ensure that submatches are empty
			next.getSubmatches().clear();
			// The comparison's match list is a containment list, so adding here also detaches the
			// match from any parent match it had.
			comparison.getMatches().add(next);

			// Collect contents information
			if (next.getLeft() != null) {
				// getAllContents excludes the root, which is already matched, and does not resolve
				// proxies.
				leftContents.add(EcoreUtil.getAllContents(next.getLeft(), false));
			}
			if (next.getRight() != null) {
				rightContents.add(EcoreUtil.getAllContents(next.getRight(), false));
			}
			if (threeWay && next.getOrigin() != null) {
				originContents.add(EcoreUtil.getAllContents(next.getOrigin(), false));
			}
			subMonitor.worked(1);
		}

		// Per-match iterators are concatenated into one stream per side; an empty list becomes an
		// empty iterator instead of a concatenation of nothing.
		new ProximityEObjectMatcher(new StereotypeEditionDistance()).createMatches(comparison,
				leftContents.isEmpty() ? Collections.emptyIterator() : Iterators.concat(leftContents.iterator()),
				rightContents.isEmpty() ? Collections.emptyIterator() : Iterators.concat(rightContents.iterator()),
				originContents.isEmpty() ? Collections.emptyIterator() : Iterators.concat(originContents.iterator()),
				BasicMonitor.toMonitor(subMonitor.split(matches.size())));

	}

	protected boolean isStereotypeApplication(EObject object) {
		// Only dynamic stereotype applications (no generated instance class) that have a base element.
		EClass eClass = object.eClass();
		// A null instance class means a dynamic EClass; the object must also have a base element
		// and sit in a resource set. A generated profile class, or an application that has lost
		// its base element, is not copied.
		return eClass.getInstanceClass() == null && getBaseElement(object) != null && UML2Util.getResourceSet(object) != null;
	}

	private void addToResource(Map<URI, MatchResource> resources, EObject eObject, URI keyUri, DifferenceSource side) {
		// For a key URI such as model.uml#_abc, the resource key is model.uml and _abc becomes the
		// copy's ID below.
		URI resourceUri = keyUri.trimFragment();

		// One MatchResource per original resource URI is shared by all three sides; each side gets
		// its own UML resource inside it.
		MatchResource matchResource = resources.computeIfAbsent(resourceUri, key -> CompareFactory.eINSTANCE.createMatchResource());

		Resource resource;
		if (side == DifferenceSource.LEFT) {
			// instanceof is false for null, so the first copy placed on a side creates that side's
			// resource, and later copies from the same file reuse it.
			if (matchResource.getLeft() instanceof UMLResource) {
				resource = matchResource.getLeft();
			} else {
				resource = UMLResource.Factory.INSTANCE.createResource(resourceUri);
				matchResource.setLeft(resource);
				matchResource.setLeftURI(Objects.toString(resourceUri));
			}
		} else if (side == DifferenceSource.RIGHT) {
			if (matchResource.getRight() instanceof UMLResource) {
				resource = matchResource.getRight();
			} else {
				resource = UMLResource.Factory.INSTANCE.createResource(resourceUri);
				matchResource.setRight(resource);
				matchResource.setRightURI(Objects.toString(resourceUri));
			}
		} else {
			if (matchResource.getOrigin() instanceof UMLResource) {
				resource = matchResource.getOrigin();
			} else {
				resource = UMLResource.Factory.INSTANCE.createResource(resourceUri);
				matchResource.setOrigin(resource);
				matchResource.setOriginURI(Objects.toString(resourceUri));
			}
		}
		((UMLResource) resource).setID(eObject, keyUri.fragment());
		resource.getContents().add(eObject);
	}

	@Override
	public void postDiff(Comparison comparison, Monitor monitor) {
		// NOP
	}

	@Override
	public void postRequirements(Comparison comparison, Monitor monitor) {
		// NOP
	}

	@Override
	public void postEquivalences(Comparison comparison, Monitor monitor) {
		// NOP
	}

	@Override
	public void postConflicts(Comparison comparison, Monitor monitor) {
		// NOP
	}

	@Override
	public void postComparison(Comparison comparison, Monitor monitor) {
		// Refined differences are collected first and completed afterwards, so each factory's
		// fillRequiredDifferences can see every refined difference created in this pass.
		List<Map.Entry<Diff, IChangeFactory>> derivedDiffs = new ArrayList<>();

		// Iterate over all differences of the comparison.
		for (Diff diff : comparison.getDifferences()) {
			collectRefinedChanges(diff, derivedDiffs);
		}

		// Apply custom strategies to determine the required differences of the derived differences.
		for (Map.Entry<Diff, IChangeFactory> derivedDiff : derivedDiffs) {
			// Each refined difference is completed by the factory that created it.
			derivedDiff.getValue().fillRequiredDifferences(comparison, derivedDiff.getKey());
		}

		// Link slot differences to the differences of their defining features.
		linkRequiredDifferences(comparison);
	}

	/**
	 * Adds requirement links between the differences of a stereotype instance's slots and the
	 * differences of each slot's defining feature, so a slot value is merged together with the
	 * feature it depends on.
	 */
	protected void linkRequiredDifferences(Comparison comparison) {
		// Iterate over stereotype instance matches.
		for (Match stereotypeInstanceMatch : comparison.getMatches()) {
			// Only matches whose element is a stereotype instance take part; their submatches hold
			// slots and other values.
			if (!isStereotypeMatch(stereotypeInstanceMatch)) {
				continue;
			}
			for (Match valueMatch : stereotypeInstanceMatch.getSubmatches()) {
				// Uses whichever side's element MatchElements returns for the submatch.
				EObject value = MatchElements.getMatchedElement(valueMatch);
				if (!(value instanceof Slot)) {
					continue;
				}
				// The defining feature is looked up as an ordinary match; a slot whose feature is
				// unmatched gets no links.
				Match featureMatch = comparison.getMatch(((Slot) value).getDefiningFeature());
				if (featureMatch == null) {
					continue;
				}
				// Differences of a slot depend on differences of its defining feature at the same side.
				for (Diff instanceDiff : valueMatch.getAllDifferences()) {
					EStructuralFeature instanceFeature = MatchUtil.getStructuralFeature(instanceDiff);
					if (instanceFeature == null) {
						continue;
					}
					EObject instanceContainer = MatchUtil.getContainer(comparison, instanceDiff);

					// Skip slot changes other than its values, and changes whose container is itself added or deleted.
					if (instanceContainer instanceof Slot && instanceFeature != UMLPackage.Literals.SLOT__VALUE
						|| instanceDiff.getMatch() != valueMatch
							&& Iterables.any(MatchUtil.findAddOrDeleteContainmentDiffs(instanceDiff.getMatch()), other -> MatchElements.matchesContainer(other, instanceContainer))) {
						continue;
					}
					for (Diff featureDiff : featureMatch.getAllDifferences()) {
						EStructuralFeature featureFeature = MatchUtil.getStructuralFeature(featureDiff);
						if (featureFeature == null) {
							continue;
						}
						// For example, a left slot-value addition is never linked to a right
						// feature change.
						if (featureDiff.getSource() != instanceDiff.getSource()) {
							// Only same side dependencies.
							continue;
						}
						DifferenceKind instanceKind = instanceDiff.getKind();
						DifferenceKind featureKind = featureDiff.getKind();
						// Worked cases: instance CHANGE with feature ADD requires it; instance ADD
						// with feature DELETE stays unlinked; instance DELETE with feature CHANGE
						// is required by it. MOVE instance differences are never linked.
						if (instanceKind == DifferenceKind.CHANGE) {
							// A changed value requires any feature difference except a move.
							if (featureKind != DifferenceKind.MOVE) {
								instanceDiff.getRequires().add(featureDiff);
							}
						} else if (instanceKind == DifferenceKind.ADD) {
							if (featureKind == DifferenceKind.ADD || featureKind == DifferenceKind.CHANGE) {
								// An added value requires the feature to be added or changed.
								instanceDiff.getRequires().add(featureDiff);
							}
						} else if (instanceKind == DifferenceKind.DELETE) {
							// A deleted value is required by a deletion or change of the feature.
							if (featureKind == DifferenceKind.DELETE || featureKind == DifferenceKind.CHANGE) {
								// requires and requiredBy are opposite references in EMF Compare,
								// so this makes the feature difference require the slot deletion
								// rather than the reverse.
								instanceDiff.getRequiredBy().add(featureDiff);
							}
						}
					}
				}
			}
		}
	}

	private boolean isStereotypeMatch(Match match) {
		// Only matches whose element is an InstanceSpecification that passes isStereotypeInstance
		// count.
		InstanceSpecification instance = (InstanceSpecification) MatchElements.findElement(match, InstanceSpecification.class);
		return instance != null && isStereotypeInstance(instance);
	}

	private void collectRefinedChanges(Diff diff, List<Map.Entry<Diff, IChangeFactory>> derivedDiffs) {
		// Every factory that handles the difference is asked, so a single difference can produce
		// several refined differences.
		for (IChangeFactory changeFactory : changeFactories.values()) {
			if (changeFactory.handles(diff)) {
				Diff refinedDiff = changeFactory.create(diff);
				// A refined difference that refines nothing, or that has no parent match, is
				// dropped and never added to the comparison.
				if (!refinedDiff.getRefinedBy().isEmpty()) {
					Match parentMatch = changeFactory.getParentMatch(diff);
					if (parentMatch != null) {
						parentMatch.getDifferences().add(refinedDiff);
						derivedDiffs.add(new AbstractMap.SimpleEntry<>(refinedDiff, changeFactory));
					}
				}
			}
		}
	}

	/**
	 * @return The container of the difference as the given type, or null if it is not a UML element.
	 */
	public static <T extends Element> T getElementOf(Diff diff, Class<T> type) {
		// The container is resolved through the difference's own comparison.
		EObject container = MatchUtil.getContainer(diff.getMatch().getComparison(), diff);
		// Non-Element containers give null; the conversion to the requested type is left to
		// TypeCasts.asType.
		return container instanceof Element ? TypeCasts.asType(type, container) : null;
	}

	/**
	 * @return The stereotype instance containing the difference, or null if there is none.
	 */
	public static InstanceSpecification getStereotypeInstance(Diff diff) {
		InstanceSpecification instance = getElementOf(diff, InstanceSpecification.class);
		// Non-null only when the containing instance also passes isStereotypeInstance.
		return instance != null && isStereotypeInstance(instance) ? instance : null;
	}

	/**
	 * @return True if the given instance is a stereotype instance.
	 */
	public static boolean isStereotypeInstance(InstanceSpecification instance) {
		// True only when the instance has a Stereotype classifier, a slot whose defining Property
		// belongs to an Extension that the classifier conforms to, and at least one ElementValue
		// in that slot. A slot holding only literals gives false.
		for (Classifier classifier : instance.getClassifiers()) {
			if (classifier instanceof Stereotype) {
				for (Slot slot : instance.getSlots()) {
					StructuralFeature feature = slot.getDefiningFeature();
					if (feature instanceof Property) {
						Association association = ((Property) feature).getAssociation();
						if (association instanceof Extension) {
							Stereotype stereotype = ((Extension) association).getStereotype();
							// conformsTo also accepts stereotypes that specialise the extension's
							// stereotype.
							if (stereotype != null && classifier.conformsTo(stereotype)) {
								// Contains at least one slot with one value that references an element.
								for (ValueSpecification value : slot.getValues()) {
									if (value instanceof ElementValue) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Edition distance that pairs slots and value specifications by owner and referenced target
	 * instead of by content similarity.
	 */
	protected static class StereotypeEditionDistance extends EditionDistance {

		public StereotypeEditionDistance() {
			// The registry holds only FixedWeightProvider, so every object it covers gets the same
			// parent weight.
			super(createWeightRegistry());
		}

		@Override
		public double distance(Comparison comparison, EObject a, EObject b) {
			if (a instanceof Slot && b instanceof Slot) {
				// Slots either match exactly or never: the distance is 0 or the maximum double,
				// with no partial similarity.
				return areIdentic(comparison, a, b) ? 0 : Double.MAX_VALUE;
			}
			return super.distance(comparison, a, b);
		}

		@Override
		public boolean areIdentic(Comparison comparison, EObject a, EObject b) {
			if (a instanceof Slot && b instanceof Slot) {
				return matchSlots(comparison, (Slot) a, (Slot) b);
			}
			if (a instanceof ValueSpecification && b instanceof ValueSpecification) {
				return matchValueSpecifications(comparison, (ValueSpecification) a, (ValueSpecification) b);
			}
			return super.areIdentic(comparison, a, b);
		}

		/**
		 * @return true if slots have same feature and owner.
		 */
		protected boolean matchSlots(Comparison comparison, Slot a, Slot b) {
			IEqualityHelper helper = comparison.getEqualityHelper();
			// The equality helper compares through existing matches, so the owning instances must
			// already be matched; that holds because the copies' own matches were registered
			// first.
			if (!helper.matchingValues(a.eContainer(), b.eContainer())) {
				return false;
			}
			if (!helper.matchingValues(a.getDefiningFeature(), b.getDefiningFeature())) {
				return false;
			}
			return true;
		}

		/**
		 * @return true if value specifications have same owner and, for instance and element values, the same
		 *         referenced object.
		 */
		protected boolean matchValueSpecifications(Comparison comparison, ValueSpecification a, ValueSpecification b) {
			IEqualityHelper helper = comparison.getEqualityHelper();
			if (!helper.matchingValues(a.eContainer(), b.eContainer())) {
				return false;
			}
			if (a instanceof InstanceValue && b instanceof InstanceValue) {
				// Neither side's referenced instance is resolved, so proxies are compared as they
				// are.
				return helper.matchingValues(a.eGet(UMLPackage.Literals.INSTANCE_VALUE__INSTANCE, false),
						b.eGet(UMLPackage.Literals.INSTANCE_VALUE__INSTANCE, false));
			}
			if (a instanceof ElementValue && b instanceof ElementValue) {
				return helper.matchingValues(a.eGet(UMLExtensionPackage.Literals.ELEMENT_VALUE__ELEMENT, false),
						b.eGet(UMLExtensionPackage.Literals.ELEMENT_VALUE__ELEMENT, false));
			}

			// Reached for value kinds other than instance and element values, or for mixed kinds,
			// once the owners have matched.
			return super.areIdentic(comparison, a, b);
		}

		protected static WeightProvider.Descriptor.Registry createWeightRegistry() {
			// A standalone registry, so this provider does not affect other comparisons.
			final WeightProvider.Descriptor.Registry result = WeightProviderDescriptorRegistryImpl.createStandaloneInstance();
			final WeightProvider defaultWeightProvider = new FixedWeightProvider();
			// Ranked 1000 and registered for exactly the two quoted namespace URIs; Pattern.quote
			// keeps their dots literal.
			final WeightProviderDescriptorImpl descriptor = new WeightProviderDescriptorImpl(
					defaultWeightProvider,
					1000,
					Pattern.compile(Pattern.quote("http://www.eclipse.org/uml2/5.0.0/UML") + "|" +
							Pattern.quote("http://dalvavo.net/dalvavo/1.0.0/UMLExtension")));
			// Keyed by the provider's class name.
			result.put(defaultWeightProvider.getClass().getName(), descriptor);
			return result;
		}

		/**
		 * Default weights, except that every object gets the same parent weight whatever its type.
		 */
		protected static class FixedWeightProvider extends DefaultWeightProvider {

			@Override
			public int getParentWeight(EObject next) {
				return UNLIKELY_TO_MATCH;
			}
		}

	}

	/**
	 * Adapter on the comparison that releases the generated resources and converts merged instance specifications
	 * back into stereotype applications.
	 */
	@SuppressWarnings("deprecation")
	protected static class MergedInstanceAdapter extends ComparisonAdapterBase {

		/**
		 * Null when nothing was copied; reset to null after release so the resources are closed
		 * only once.
		 */
		protected Map<URI, MatchResource> resources;

		public MergedInstanceAdapter(Map<URI, MatchResource> resources) {
			this.resources = resources;
		}

		@Override
		public void unsetTarget(Notifier oldTarget) {
			super.unsetTarget(oldTarget);
			// Closes the generated resources only when the adapter is detached from the
			// comparison.
			if (resources != null) {
				releaseResources(resources);
				resources = null;
			}

		}

		@Override
		public void redefineRight(Comparison comparison, Collection<? extends Diff> diffs, Monitor monitor) {
			// The differences argument is not used; the whole right side is converted.
			convertMerged(comparison, false, toProgressMonitor(monitor));
		}

		@Override
		public void redefineLeft(Comparison comparison, Collection<? extends Diff> diffs, Monitor monitor) {
			convertMerged(comparison, true, toProgressMonitor(monitor));
		}

		/**
		 * Rebuilds stereotype applications on one side after a merge: first profiles, then
		 * instance conversion, then base-element registration.
		 */
		protected void convertMerged(Comparison comparison, boolean left, IProgressMonitor monitor) {
			final SubMonitor subMonitor = SubMonitor.convert(monitor);
			subMonitor.beginTask("Converting merged instance specifications.", 5); //$NON-NLS-1$

			// Resource set of the side being converted, taken from the base adapter.
			final ResourceSet resourceSet = getResourceSet(left);

			// If there are profiles in it, update.
			final ProfileRedefiner redefiner = ProfileRedefiner.fromResourceSet(resourceSet);
			// Null means there are no profiles to redefine.
			if (redefiner != null) {
				subMonitor.setTaskName("Redefining UML profiles.");
				redefiner.redefine();
			}
			// Profiles are redefined before conversion so the copier below resolves stereotype
			// definitions against the redefined profiles.
			subMonitor.worked(2);

			subMonitor.setTaskName("Converting merged instance specifications.");
			// First, we create new converted instances and replace them in the resourceSet.
			final List<EObject> converted = collectConvertedInstances(resourceSet, comparison, left);
			subMonitor.worked(2);

			// Then we move the stereotype applications on their base element.
			restoreBaseElements(converted);
			subMonitor.done();
		}

		/**
		 * Converts all matched instances that are typed with stereotype definitions into new instances of these
		 * stereotypes, sets these new instances on their matches and returns these instances.
		 *
		 * @param resourceSet
		 *            The resourceSet in which all references and classes should be looked up.
		 * @param comparison
		 *            The comparison with all matched instances specifications which shall be converted.
		 * @param left
		 *            true if left stereotype applications should be processed.
		 * @return the converted instances.
		 */
		protected List<EObject> collectConvertedInstances(ResourceSet resourceSet, Comparison comparison, boolean left) {
			final List<EObject> result = new ArrayList<>();
			final List<EObject> destroy = new ArrayList<>();
			// A single copier for all instances, so copyReferences can link converted applications
			// to one another.
			final EcoreUtil.Copier copier = new InstanceCopier(resourceSet, comparison, left);
			// Iterate all matches in the comparison to not miss any sub-structure remaining.
			final Queue<Match> queue = new ArrayDeque<>(comparison.getMatches());
			for (Match current; (current = queue.poll()) != null;) {
				// Only the side being converted is inspected.
				EObject value = left ? current.getLeft() : current.getRight();
				if (value instanceof InstanceSpecification && UMLStereotypeInstancePostProcessor.isStereotypeInstance((InstanceSpecification) value)) {
					EObject newValue = copier.copy(value);
					// A null copy leaves both the match and the instance untouched.
					if (newValue != null) {
						result.add(newValue);
						replaceMatchSide(current, newValue, left);
						// A target reused from findMatchedInstance already has a resource; only a
						// newly created instance takes the original's place in its resource.
						if (newValue.eResource() == null) {
							replaceInResource(value, newValue);
						}
						// Originals are destroyed only after copyReferences, which still reads
						// them.
						destroy.add(value);
					}
				} else if (value instanceof InstanceSpecification || value == null) {
					EObject obsoleteApplication = MatchUriAdapter.resolveElement(current, resourceSet, left);
					if (obsoleteApplication != null) {
						UMLStereotypeInstancePostProcessor.destroy(obsoleteApplication);
					}
				} else {
					// Other elements may contain stereotype instances deeper down, so their
					// submatches are searched too.
					queue.addAll(current.getSubmatches());
				}
			}
			copier.copyReferences();
			UMLStereotypeInstancePostProcessor.destroyAll(destroy);
			return result;
		}

		protected void replaceMatchSide(Match current, EObject newValue, boolean left) {
			if (left) {
				current.setLeft(newValue);
			} else {
				current.setRight(newValue);
			}
			// A copy is iterated because ComparisonUtil.delete removes differences from the live
			// list.
			for (Diff diff : new ArrayList<>(current.getDifferences())) {
				if (diff instanceof AttributeChange || diff instanceof ReferenceChange) {
					// Feature differences of the replaced instance are removed.
					ComparisonUtil.delete(diff);
				}
			}
		}

		/**
		 * Replaces the old value in its resource with the new value.
		 */
		protected void replaceInResource(EObject value, EObject newValue) {
			final Resource resource = value.eResource();
			if (resource instanceof XMLResource) {
				((XMLResource) resource).setID(newValue, ((XMLResource) resource).getID(value));
			}
			if (resource != null) {
				final EList<EObject> contents = resource.getContents();
				// Replaced at the same index, so the order of the resource's root objects is kept.
				contents.set(contents.indexOf(value), newValue);
			}
		}

		protected void restoreBaseElements(List<EObject> applications) {
			for (EObject application : applications) {
				// An application with no base element is left where it is.
				final Element baseElement = UMLUtil.getBaseElement(application);
				if (baseElement != null) {
					// Setting the base element also fixes the application's reference to it.
					UMLUtil.setBaseElement(application, baseElement);

					// Register the stereotype application in the containment list of its base element
					UMLUtil.StereotypeApplicationHelper.INSTANCE.addToContainmentList(baseElement, application);
				}
			}
		}

		/**
		 * Each side's resource is unset together with its URI before being closed, then the
		 * MatchResource itself is removed from the comparison.
		 */
		private void releaseResources(Map<URI, MatchResource> resources) {
			for (MatchResource next : resources.values()) {
				Resource left = next.getLeft();
				if (left != null) {
					next.setLeft(null);
					next.setLeftURI(null);
					ResourceCloser.close(left);
				}
				Resource right = next.getRight();
				if (right != null) {
					next.setRight(null);
					next.setRightURI(null);
					ResourceCloser.close(right);
				}
				Resource origin = next.getOrigin();
				if (origin != null) {
					next.setOrigin(null);
					next.setOriginURI(null);
					ResourceCloser.close(origin);
				}
				EcoreUtil.remove(next);
			}
		}

	}

	protected static class MatchUriAdapter extends AdapterImpl {

		/**
		 * URI of the original left stereotype application; the origin side is not tracked.
		 */
		protected URI leftUri;

		protected URI rightUri;

		/**
		 * Readers pass create as false so a lookup never attaches an adapter.
		 */
		public static MatchUriAdapter getOrCreate(Notifier match, boolean create) {
			final EList<Adapter> adapters = match.eAdapters();
			// The cast holds because isAdapterForType accepts only this class.
			MatchUriAdapter result = (MatchUriAdapter) EcoreUtil.getAdapter(adapters, MatchUriAdapter.class);
			if (result == null && create) {
				result = new MatchUriAdapter();
				adapters.add(result);
			}
			return result;
		}

		public static EObject resolveElement(Match current, ResourceSet resourceSet, boolean left) {
			MatchUriAdapter adapter = getOrCreate(current, false);
			if (adapter != null) {
				URI uri = left ? adapter.leftUri : adapter.rightUri;
				if (uri != null) {
					// loadOnDemand is false, so only resources already loaded in the set are
					// searched; otherwise the result is null.
					return resourceSet.getEObject(uri, false);
				}
			}
			return null;
		}

		@Override
		public boolean isAdapterForType(Object type) {
			// Exact class comparison, so subclasses of this adapter are not found by getAdapter.
			return type == MatchUriAdapter.class;
		}

	}

	/**
	 * Copier that turns instance specifications back into instances of their stereotype's EClass
	 * on one side, reusing the original application when it still exists.
	 */
	protected static class InstanceCopier extends ElementCopierBase {

		private static final long serialVersionUID = 1L;

		protected ResourceSet resourceSet;
		protected Comparison comparison;
		protected boolean left;

		public InstanceCopier(ResourceSet resourceSet, Comparison comparison, boolean left) {
			super(false);
			this.resourceSet = resourceSet;
			this.comparison = comparison;
			this.left = left;
		}

		@Override
		protected EObject copyInstance(InstanceSpecification instance) {
			List<Classifier> classifiers = instance.getClassifiers();
			// Without a target EClass for the classifiers, no copy is made and null is returned.
			EClass eClass = getTarget(getDefinitionClass(classifiers));
			if (eClass != null) {
				EObject target = findMatchedInstance(instance);
				// The original is reused only when its EClass is unchanged; if the stereotype
				// changed on the merged side, a new instance is created.
				if (target != null && target.eClass() == eClass) {
					// clear value of all features so that we can override it.
					for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
						// Changeable, non-derived features are unset so the copier refills every
						// value; derived or unchangeable features cannot be set and are left
						// alone.
						if (feature.isChangeable() && !feature.isDerived()) {
							target.eUnset(feature);
						}
					}
					return target;
				}

				return EcoreUtil.create(eClass);
			}
			return null;
		}

		protected EObject findMatchedInstance(InstanceSpecification instance) {
			// The original is found through the URI recorded on the instance's match at match
			// time.
			Match instanceMatch = comparison.getMatch(instance);
			return MatchUriAdapter.resolveElement(instanceMatch, resourceSet, left);
		}

		@Override
		protected void logMessage(int logID, Object... params) {
			// Message IDs 1 to 3 are logged at info level; any other ID is ignored.
			switch (logID) {
				case 1:
					logger.info("Failed to convert attribute value: '{}'.", params[0], params[2]);
					break;
				case 2:
					logger.info("Ignored unexpected feature value: '{}'.", params[0]);
					break;
				case 3:
					logger.info("Ignored values that exceeded the multiplicity of '{}'.", params[1]);
					break;
				default:
					break;
			}
		}
	}

}
