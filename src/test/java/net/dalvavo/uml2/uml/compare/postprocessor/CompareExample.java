/*
 * Command-line driver: main splits the arguments, loads each folder into its own resource set,
 * compares the sets with UMLStereotypeInstancePostProcessor registered, and prints one line per
 * difference. With --merge-into it merges with a BatchMerger, calls back any ComparisonAdapterBase
 * on the comparison, and saves the merged side into the output folder by remapping the shared
 * models URI.
 */
package net.dalvavo.uml2.uml.compare.postprocessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.EMFCompare;
import org.eclipse.emf.compare.merge.AbstractMerger;
import org.eclipse.emf.compare.merge.BatchMerger;
import org.eclipse.emf.compare.merge.IMerger;
import org.eclipse.emf.compare.postprocessor.BasicPostProcessorDescriptorImpl;
import org.eclipse.emf.compare.postprocessor.IPostProcessor;
import org.eclipse.emf.compare.postprocessor.PostProcessorDescriptorRegistryImpl;
import org.eclipse.emf.compare.scope.DefaultComparisonScope;
import org.eclipse.emf.compare.utils.MatchUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

import net.dalvavo.uml2.umlx.ElementValue;
import shared.ComparisonAdapterBase;
import shared.MatchElements;

/**
 * The host's part: compares the UML files of two or three folders with the post-processor registered,
 * prints the differences and, on request, merges them into one side and saves that side.
 * <p>
 * Usage: {@code LEFT_DIR RIGHT_DIR [ORIGIN_DIR] [--merge-into right|left OUT_DIR]}
 */
public class CompareExample {

	/** Every side's files have this logical URI, mapped to the side's folder. */
	static final URI MODELS = URI.createURI("models:/");

	public static void main(String[] args) throws IOException {
		final List<String> dirs = new ArrayList<>(Arrays.asList(args));
		// The flag and the two words after it are the merge arguments; a b c --merge-into left out
		// gives index 3, into left and out out.
		final int merge = dirs.indexOf("--merge-into");
		final List<String> mergeArgs = merge < 0 ? List.of() : dirs.subList(merge, dirs.size());
		final String into = merge < 0 ? null : mergeArgs.get(1);
		final String out = merge < 0 ? null : mergeArgs.get(2);
		if (merge >= 0) {
			// The sublist is a view, so clearing it also removes the merge arguments from dirs,
			// which then holds only a, b and c.
			mergeArgs.clear();
		}
		final ResourceSet left = load(new File(dirs.get(0)));
		final ResourceSet right = load(new File(dirs.get(1)));
		// A third folder makes the comparison three-way with an origin; otherwise origin is null
		// and the comparison is two-way.
		final ResourceSet origin = dirs.size() > 2 ? load(new File(dirs.get(2))) : null;

		final Comparison comparison = compare(left, right, origin);
		final List<Diff> diffs = comparison.getDifferences();
		for (Diff diff : diffs) {
			System.out.println(describe(diff, diffs));
		}
		if (into != null) {
			// Anything other than right merges into the left side.
			final boolean toRight = "right".equals(into);
			merge(comparison, toRight);
			save(toRight ? right : left, new File(out));
			System.out.println("Merged into " + into + ", saved in " + out);
		}
	}

	static ResourceSet load(File dir) {
		final ResourceSet resourceSet = UMLResourcesUtil.init(new ResourceSetImpl());
		// Every folder is reached through the same models URI, so files with the same name have
		// the same URI on each side.
		resourceSet.getURIConverter().getURIMap().put(MODELS, URI.createFileURI(dir.getAbsolutePath() + "/"));
		final String[] names = dir.list((d, name) -> name.endsWith(".uml"));
		// Sorted so that resources load in the same order on each run.
		Arrays.sort(names);
		for (String name : names) {
			resourceSet.getResource(MODELS.appendSegment(name), true);
		}
		return resourceSet;
	}

	static Comparison compare(ResourceSet left, ResourceSet right, ResourceSet origin) {
		final IPostProcessor.Descriptor.Registry<String> registry = new PostProcessorDescriptorRegistryImpl<>();
		// The post-processor applies only where namespace URIs match the UML metamodel pattern for
		// any single-digit version; no resource URI pattern is set.
		registry.put(UMLStereotypeInstancePostProcessor.class.getName(), new BasicPostProcessorDescriptorImpl(
				new UMLStereotypeInstancePostProcessor(), Pattern.compile("http://www\\.eclipse\\.org/uml2/\\d\\.0\\.0/UML"), null));
		return EMFCompare.builder().setPostProcessorRegistry(registry).build()
				.compare(new DefaultComparisonScope(left, right, origin));
	}

	/**
	 * Merges every difference that is not itself refined into one side, then, as the caller that merged,
	 * tells the comparison's adapters and removes them.
	 */
	static void merge(Comparison comparison, boolean toRight) {
		// For a StereotypeInstanceAdd refined by three differences, those three are in the list
		// and the add itself is not.
		final List<Diff> diffs = comparison.getDifferences().stream().filter(d -> d.getRefinedBy().isEmpty()).collect(Collectors.toList());
		final IMerger.Registry registry = IMerger.RegistryImpl.createStandaloneInstance();
		// The standalone registry has no merger for refined differences: they merge through what refines them.
		registry.add(new AbstractMerger() {
			@Override
			public boolean isMergerFor(Diff target) {
				return !target.getRefinedBy().isEmpty();
			}
		});
		final BatchMerger merger = new BatchMerger(registry);
		if (toRight) {
			merger.copyAllLeftToRight(diffs, new BasicMonitor());
		} else {
			merger.copyAllRightToLeft(diffs, new BasicMonitor());
		}
		// A copy of the adapter list is iterated, because adapters are removed from the live list
		// inside the loop.
		for (Object adapter : comparison.eAdapters().toArray()) {
			if (adapter instanceof ComparisonAdapterBase) {
				if (toRight) {
					((ComparisonAdapterBase) adapter).redefineRight(comparison, diffs, new BasicMonitor());
				} else {
					((ComparisonAdapterBase) adapter).redefineLeft(comparison, diffs, new BasicMonitor());
				}
				// Removal means a later merge of the same comparison does not call this adapter
				// again.
				comparison.eAdapters().remove(adapter);
			}
		}
	}

	static void save(ResourceSet resourceSet, File dir) throws IOException {
		dir.mkdirs();
		// Re-pointing the models URI at the output folder makes each resource save there under its
		// own file name, without changing its URI.
		resourceSet.getURIConverter().getURIMap().put(MODELS, URI.createFileURI(dir.getAbsolutePath() + "/"));
		for (Resource resource : resourceSet.getResources()) {
			if (MODELS.scheme().equals(resource.getURI().scheme())) {
				resource.save(null);
			}
		}
	}

	static String describe(Diff diff, List<Diff> diffs) {
		// A line reads like #4 ADD LEFT ReferenceChange, then the container, the feature and value
		// when there is one, and the indexes of related differences; extensions show their Java
		// class name, such as StereotypeInstanceAdd.
		final StringBuilder result = new StringBuilder().append('#').append(diffs.indexOf(diff)).append(' ').append(diff.getKind()).append(' ')
				.append(diff.getSource()).append(" ").append(diff.getRefinedBy().isEmpty() ? diff.eClass().getName() : diff.getClass().getSimpleName());
		final EObject container = diff.getRefinedBy().isEmpty() ? MatchUtil.getContainer(diff.getMatch().getComparison(), diff)
				: MatchElements.getMatchedElement(diff.getMatch());
		result.append(' ').append(label(container));
		final EStructuralFeature feature = MatchUtil.getStructuralFeature(diff);
		if (feature != null) {
			result.append(' ').append(feature.getName()).append(" = ").append(label(MatchUtil.getValue(diff)));
		}
		if (!diff.getRefinedBy().isEmpty()) {
			// A difference not in the list prints as #-1, from indexOf.
			result.append(" refines ").append(diff.getRefinedBy().stream().map(d -> "#" + diffs.indexOf(d)).collect(Collectors.joining(" ")));
		}
		if (!diff.getRequires().isEmpty()) {
			result.append(" requires ").append(diff.getRequires().stream().map(d -> "#" + diffs.indexOf(d)).collect(Collectors.joining(" ")));
		}
		return result.toString();
	}

	static String label(Object value) {
		if (value instanceof Slot) {
			return "Slot " + label(((Slot) value).getDefiningFeature());
		} else if (value instanceof ElementValue) {
			// ElementValue is tested before ValueSpecification, which it also is, so the
			// referenced element is shown instead of a string value.
			return "ElementValue(" + label(((ElementValue) value).getElement()) + ")";
		} else if (value instanceof ValueSpecification && !(value instanceof NamedElement && ((NamedElement) value).getName() != null)) {
			// Unnamed value specifications print as their metaclass and string value, such as
			// LiteralInteger(3); named ones fall through to the named-element case.
			return ((EObject) value).eClass().getName() + "(" + ((ValueSpecification) value).stringValue() + ")";
		} else if (value instanceof InstanceSpecification && ((InstanceSpecification) value).getName() == null) {
			final InstanceSpecification instance = (InstanceSpecification) value;
			// An unnamed instance with classifier Tag and an element value pointing at class Foo
			// prints as InstanceSpecification «Tag» Class Foo; with no element value, nothing
			// follows the classifiers.
			return "InstanceSpecification «" + instance.getClassifiers().stream().map(Classifier::getName).collect(Collectors.joining(",")) + "» "
					+ instance.getSlots().stream().flatMap(s -> s.getValues().stream()).filter(ElementValue.class::isInstance)
							.map(v -> label(((ElementValue) v).getElement())).findFirst().orElse("");
		} else if (value instanceof NamedElement) {
			return ((EObject) value).eClass().getName() + " " + ((NamedElement) value).getName();
		}
		// Anything else prints as its metaclass name, or as its string form, with null printed as
		// the word null.
		return value instanceof EObject ? ((EObject) value).eClass().getName() : String.valueOf(value);
	}

}
