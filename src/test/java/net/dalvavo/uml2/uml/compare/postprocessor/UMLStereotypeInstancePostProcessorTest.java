/*
 * Tests a post-processor that lets EMF Compare treat the stereotype applications of UML models as
 * InstanceSpecifications with Slots, and turn them back into stereotype applications on merge.
 * createModels runs once and writes the model variants origin, left, changed and right into a
 * shared temp directory. The tests compare pairs of these folders, check how the diffs are refined
 * and required, and check that merging restores typed stereotype applications. They also check
 * that removing the comparison's adapter releases the resource that was generated. Some tests
 * write further folders such as plain, merged, mergedLeft and redefined, which are each used once.
 */
package net.dalvavo.uml2.uml.compare.postprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.Iterators;

import org.eclipse.emf.compare.AttributeChange;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.DifferenceSource;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.MatchResource;
import org.eclipse.emf.compare.ReferenceChange;
import org.eclipse.emf.compare.ResourceAttachmentChange;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shared.ComparisonAdapterBase;

class UMLStereotypeInstancePostProcessorTest {

	/**
	 * Static, so every test reads the folders that createModels wrote into the same directory.
	 */
	@TempDir
	static File dir;

	/**
	 * origin: A «S» (text hello); left: A's values changed, B «S»; right: C «S»; changed: left, with a
	 * property 'extra' added to S and set on A.
	 */
	@BeforeAll
	static void createModels() throws Exception {
		// The origin folder was just created and is still empty, so this resource set is only the
		// place where the profile and model are built.
		ResourceSet resourceSet = CompareExample.load(folder("origin"));
		// Loading with true resolves the standard UML library and metamodel through their URIs, so
		// the String and Integer types and the Class metaclass can be referenced.
		final Model types = (Model) resourceSet.getResource(org.eclipse.emf.common.util.URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI), true).getContents().get(0);
		final Class metaclass = (Class) ((Model) resourceSet.getResource(org.eclipse.emf.common.util.URI.createURI(UMLResource.UML_METAMODEL_URI), true)
				.getContents().get(0)).getOwnedType("Class");
		final Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("P");
		resourceSet.createResource(CompareExample.MODELS.appendSegment("profile.uml")).getContents().add(profile);
		// The metaclass reference must exist before S can extend Class. The extension is not
		// required, so S is applied only where apply is called.
		profile.createMetaclassReference(metaclass);
		final Stereotype stereotype = profile.createOwnedStereotype("S", false);
		stereotype.createExtension(metaclass, false);
		final Enumeration color = profile.createOwnedEnumeration("Color");
		color.createOwnedLiteral("red");
		color.createOwnedLiteral("green");
		stereotype.createOwnedAttribute("text", types.getOwnedType("String"));
		stereotype.createOwnedAttribute("count", types.getOwnedType("Integer"));
		stereotype.createOwnedAttribute("color", color);
		stereotype.createOwnedAttribute("ref", metaclass);
		// define() builds the profile's Ecore definition, which applyProfile and applyStereotype
		// need. Test 213 expects this definition to be the single content of the profile's first
		// annotation after a plain merge.
		profile.define();
		final Model model = UMLFactory.eINSTANCE.createModel();
		resourceSet.createResource(CompareExample.MODELS.appendSegment("model.uml")).getContents().add(model);
		model.applyProfile(profile);
		// D never gets a stereotype. It only serves as the target of A's ref property on the left.
		for (String name : List.of("A", "B", "C", "D")) {
			model.createOwnedClass(name, false);
		}
		// In origin, only A carries S, with text hello.
		apply(model, "A", "text", "hello");
		CompareExample.save(resourceSet, folder("origin"));

		// Reloading origin gives a fresh copy, so the left edits leave the first model untouched.
		resourceSet = CompareExample.load(folder("origin"));
		Model next = model(resourceSet);
		apply(next, "A", "text", "hello-left");
		set(next, "A", "count", 2);
		set(next, "A", "color", color(next, "green"));
		set(next, "A", "ref", next.getOwnedType("D"));
		apply(next, "B", "text", "b");
		// Left is saved before the profile change, so changed holds every left edit plus extra.
		CompareExample.save(resourceSet, folder("left"));
		// The profile is taken from the reloaded model, because the profile variable belongs to
		// the first resource set.
		final Profile changed = (Profile) next.getAppliedProfiles().get(0);
		changed.getOwnedStereotype("S").createOwnedAttribute("extra", types.getOwnedType("String"));
		// Redefining and reapplying the profile lets A's existing application carry the new extra
		// property before set is called.
		changed.define();
		next.applyProfile(changed);
		set(next, "A", "extra", "more");
		CompareExample.save(resourceSet, folder("changed"));

		// Right is origin plus C «S», with text c.
		resourceSet = CompareExample.load(folder("origin"));
		apply(model(resourceSet), "C", "text", "c");
		CompareExample.save(resourceSet, folder("right"));
	}

	/**
	 * mkdirs makes the folder on first use; later calls just return the same path.
	 */
	static File folder(String name) {
		final File result = new File(dir, name);
		result.mkdirs();
		return result;
	}

	static Model model(ResourceSet resourceSet) {
		return (Model) resourceSet.getResource(CompareExample.MODELS.appendSegment("model.uml"), true).getContents().get(0);
	}

	/**
	 * Looks the literal up in the profile applied to this model, so it belongs to the same
	 * resource set.
	 */
	static Object color(Model model, String literal) {
		return ((Enumeration) model.getAppliedProfiles().get(0).getOwnedType("Color")).getOwnedLiteral(literal);
	}

	/**
	 * Applies S only when P::S is not yet applied, so a second call on the same class just sets
	 * the value.
	 */
	static void apply(Model model, String element, String property, Object value) {
		final Class base = (Class) model.getOwnedType(element);
		if (base.getAppliedStereotype("P::S") == null) {
			base.applyStereotype(model.getAppliedProfiles().get(0).getOwnedStereotype("S"));
		}
		set(model, element, property, value);
	}

	/**
	 * Needs S already applied. Otherwise getAppliedStereotype returns null and setValue has no
	 * stereotype to set.
	 */
	static void set(Model model, String element, String property, Object value) {
		final Class base = (Class) model.getOwnedType(element);
		base.setValue(base.getAppliedStereotype("P::S"), property, value);
	}

	/**
	 * A null origin makes a two-way comparison.
	 */
	static Comparison compare(String left, String right, String origin) {
		return CompareExample.compare(CompareExample.load(folder(left)), CompareExample.load(folder(right)),
				origin != null ? CompareExample.load(folder(origin)) : null);
	}

	/**
	 * Keeps only the diffs of the given kind that at least one other diff refines, which are the
	 * stereotype-instance diffs this post-processor groups.
	 */
	static List<Diff> refined(Comparison comparison, DifferenceKind kind) {
		return comparison.getDifferences().stream().filter(d -> !d.getRefinedBy().isEmpty() && d.getKind() == kind).collect(Collectors.toList());
	}

	static Class element(ResourceSet resourceSet, String name) {
		return (Class) model(resourceSet).getOwnedType(name);
	}

	@Test
	void comparesStereotypeApplicationsAsInstanceSpecifications() throws Exception {
		final Comparison comparison = compare("left", "right", "origin");
		// The lambda adapts the Iterator to an Iterable. Every matched side must have a Java
		// instance class, so no dynamic stereotype application is compared directly.
		for (Match match : (Iterable<Match>) () -> Iterators.filter(comparison.eAllContents(), Match.class)) {
			for (EObject side : Arrays.asList(match.getLeft(), match.getRight(), match.getOrigin())) {
				assertTrue(side == null || side.eClass().getInstanceClass() != null, "dynamic object " + side);
			}
		}
		// The first attribute change is A's text, whose value comes from left.
		final Diff text = comparison.getDifferences().stream().filter(AttributeChange.class::isInstance).findFirst().get();
		assertEquals("hello-left", ((AttributeChange) text).getValue());
		// The changed value is a LiteralString owned by a Slot, whose defining feature is the
		// stereotype's text property.
		final Slot slot = (Slot) UMLStereotypeInstancePostProcessor.getElementOf(text, LiteralString.class).getOwner();
		assertEquals("text", slot.getDefiningFeature().getName());
		assertTrue(UMLStereotypeInstancePostProcessor.isStereotypeInstance(slot.getOwningInstance()));
		// For a value change, getStereotypeInstance gives null. For the attachment of B's new
		// instance below, it gives the instance.
		assertNull(UMLStereotypeInstancePostProcessor.getStereotypeInstance(text));

		final Diff addition = comparison.getDifferences().stream()
				.filter(d -> d instanceof ResourceAttachmentChange && d.getSource() == DifferenceSource.LEFT).findFirst().get();
		final InstanceSpecification b = UMLStereotypeInstancePostProcessor.getStereotypeInstance(addition);
		final EObject application = element(CompareExample.load(folder("left")), "B").getStereotypeApplications().get(0);
		// Equal URI fragments tie the generated instance to the identity of B's real stereotype
		// application.
		assertEquals(application.eResource().getURIFragment(application), b.eResource().getURIFragment(b));

		// With no stereotype application, nothing is generated.
		Files.copy(new File(folder("origin"), "profile.uml").toPath(), new File(folder("plain"), "profile.uml").toPath());
		// With no stereotype application, the plain model yields only its one matched resource and
		// no generated one.
		assertEquals(1, compare("plain", "plain", null).getMatchedResources().size());
	}

	@Test
	void refinesTheDifferencesOfAStereotypeInstance() {
		// In a two-way comparison of left with right, A changed, B «S» is an addition and C «S» is
		// a deletion.
		final Comparison twoWay = compare("left", "right", null);
		final Diff added = refined(twoWay, DifferenceKind.ADD).get(0);
		assertTrue(added.getRefinedBy().stream().anyMatch(ResourceAttachmentChange.class::isInstance));
		assertTrue(added.getRefinedBy().stream().anyMatch(d -> d.getMatch().getLeft() instanceof Slot));
		assertTrue(added.getMatch().getLeft() instanceof InstanceSpecification);
		assertEquals(1, refined(twoWay, DifferenceKind.DELETE).size());
		final List<Diff> changed = refined(twoWay, DifferenceKind.CHANGE);
		assertEquals(1, changed.size());
		assertTrue(changed.get(0).getRefinedBy().stream().anyMatch(AttributeChange.class::isInstance));

		final Comparison threeWay = compare("left", "right", "origin");
		// In a three-way comparison, B is added on the left and C on the right, in that order.
		assertEquals(List.of(DifferenceSource.LEFT, DifferenceSource.RIGHT),
				refined(threeWay, DifferenceKind.ADD).stream().map(Diff::getSource).collect(Collectors.toList()));
		assertEquals(DifferenceSource.LEFT, refined(threeWay, DifferenceKind.CHANGE).get(0).getSource());
	}

	@Test
	void slotValuesRequireTheDifferencesOfTheirProperty() {
		// In changed, A's Slot for extra holds "more", while right's profile has no extra
		// property.
		final Comparison comparison = compare("changed", "right", null);
		final Diff value = comparison.getDifferences().stream().filter(d -> d.getMatch().getLeft() instanceof Slot
				&& d instanceof ReferenceChange && ((ReferenceChange) d).getValue() instanceof LiteralString
				&& "more".equals(((LiteralString) ((ReferenceChange) d).getValue()).getValue())).findFirst().get();
		assertTrue(value.getRequires().stream().anyMatch(d -> d.getMatch().getLeft() instanceof Property
				&& "extra".equals(((Property) d.getMatch().getLeft()).getName())));
	}

	@Test
	void mergedInstancesBecomeStereotypeApplicationsAgain() throws Exception {
		final Comparison comparison = compare("left", "right", null);
		final ResourceSet right = comparison.getMatchedResources().get(0).getRight().getResourceSet();
		// Remembers the fragment of A's application on the right, so the merged application can be
		// checked to keep it.
		final String id = element(right, "A").getStereotypeApplications().get(0).eResource().getURIFragment(element(right, "A").getStereotypeApplications().get(0));
		// The right resource set, saved after merging with true, is expected to carry the left
		// values.
		CompareExample.merge(comparison, true);
		CompareExample.save(right, folder("merged"));
		ResourceSet merged = CompareExample.load(folder("merged"));
		final EObject a = element(merged, "A").getStereotypeApplications().get(0);
		assertEquals(List.of("hello-left", 2, "green", "D", id), List.of(a.eGet(a.eClass().getEStructuralFeature("text")),
				a.eGet(a.eClass().getEStructuralFeature("count")), ((EEnumLiteral) a.eGet(a.eClass().getEStructuralFeature("color"))).getName(),
				((Class) a.eGet(a.eClass().getEStructuralFeature("ref"))).getName(), a.eResource().getURIFragment(a)));
		// After this merge, A and B carry S and C does not.
		assertEquals(List.of(1, 1, 0), counts(merged));
		assertEquals(1, model(merged).getAppliedProfiles().get(0).getEAnnotations().get(0).getContents().size(), "profile left alone");

		final Comparison back = compare("left", "right", null);
		final ResourceSet left = back.getMatchedResources().get(0).getLeft().getResourceSet();
		CompareExample.merge(back, false);
		CompareExample.save(left, folder("mergedLeft"));
		// Merging with false into left gives A and C their applications and removes B's.
		assertEquals(List.of(1, 0, 1), counts(CompareExample.load(folder("mergedLeft"))));

		// A merge that adds a property to the stereotype redefines the profile.
		final Comparison withProfile = compare("changed", "right", null);
		CompareExample.merge(withProfile, true);
		CompareExample.save(withProfile.getMatchedResources().get(0).getRight().getResourceSet(), folder("redefined"));
		merged = CompareExample.load(folder("redefined"));
		assertEquals(List.of(1, 1, 0), counts(merged));
		final Stereotype stereotype = model(merged).getAppliedProfiles().get(0).getOwnedStereotype("S");
		assertEquals("more", element(merged, "A").getValue(stereotype, "extra"));
		// The merged profile is expected to hold three definitions in its first annotation, where
		// a plain merge leaves one.
		assertEquals(3, stereotype.getProfile().getEAnnotations().get(0).getContents().size());
	}

	/**
	 * @return The number of stereotype applications of A, B and C, after checking that the model holds
	 *         only them and the model.
	 */
	static List<Integer> counts(ResourceSet resourceSet) {
		final Model model = model(resourceSet);
		final List<Integer> result = Stream.of("A", "B", "C").map(n -> element(resourceSet, n).getStereotypeApplications().size()).collect(Collectors.toList());
		// Root contents must be the model plus exactly one application per stereotyped class. Any
		// leftover generated instance would break the count.
		assertEquals(1 + result.stream().mapToInt(Integer::intValue).sum(), model.eResource().getContents().size());
		return result;
	}

	@Test
	void removingTheAdapterReleasesTheGeneratedResources() {
		final Comparison comparison = compare("left", "right", null);
		// The generated resource is the only matched resource whose left side has no resource set.
		final List<MatchResource> generated = comparison.getMatchedResources().stream()
				.filter(m -> m.getLeft().getResourceSet() == null).collect(Collectors.toList());
		assertEquals(1, generated.size());
		final Resource resource = generated.get(0).getLeft();
		// Removing the adapter must drop the generated match from the comparison and unload its
		// resource.
		comparison.eAdapters().removeIf(ComparisonAdapterBase.class::isInstance);
		assertFalse(comparison.getMatchedResources().contains(generated.get(0)));
		assertFalse(resource.isLoaded());
	}

}
