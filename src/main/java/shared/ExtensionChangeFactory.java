/*
 * Groups the attribute and reference differences inside a stereotype instance that exists on both
 * sides. Each difference maps to the match of its enclosing stereotype instance. The first
 * difference on a side creates a StereotypeInstanceChange that takes every difference from that
 * side under the match. isChangeOfInstance then turns the rest away, because they already refine
 * an extension, which leaves one extension per side.
 */
package shared;

import net.dalvavo.uml2.uml.compare.postprocessor.UMLStereotypeInstancePostProcessor;

import org.eclipse.emf.compare.AttributeChange;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.ReferenceChange;
import org.eclipse.emf.compare.internal.spec.DiffSpec;
import org.eclipse.emf.compare.internal.postprocessor.factories.AbstractChangeFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InstanceSpecification;

/**
 * Refines the differences of the slots and values of a stereotype instance present on both sides into one
 * CHANGE difference per side.
 */
@SuppressWarnings("restriction")
public class ExtensionChangeFactory extends AbstractChangeFactory {

	/**
	 * The changes of a stereotype instance.
	 */
	public static class StereotypeInstanceChange extends DiffSpec {
	}

	@Override
	public Class<? extends Diff> getExtensionKind() {
		return StereotypeInstanceChange.class;
	}

	@Override
	public Diff createExtension() {
		return new StereotypeInstanceChange();
	}

	@Override
	public Match getParentMatch(Diff input) {
		// The match of the enclosing stereotype instance is used, not the match of the changed
		// element, so all differences under one instance resolve to the same match.
		return input.getMatch().getComparison().getMatch(findStereotypeInstance(input));
	}

	@Override
	protected boolean isRelatedToAnExtensionChange(AttributeChange input) {
		return isChangeOfInstance(input);
	}

	@Override
	protected boolean isRelatedToAnExtensionChange(ReferenceChange input) {
		return isChangeOfInstance(input);
	}

	/**
	 * @return True if the difference lies in a stereotype instance present on both sides and no change of
	 *         that instance refines it yet.
	 */
	protected boolean isChangeOfInstance(Diff input) {
		final Match match = getParentMatch(input);
		// Additions and deletions of a whole instance leave one side empty, and the add and remove
		// factories handle them.
		return match != null && match.getLeft() != null && match.getRight() != null
				&& input.getRefines().stream().noneMatch(getExtensionKind()::isInstance);
	}

	@Override
	public void setRefiningChanges(Diff extension, DifferenceKind extensionKind, Diff refiningDiff) {
		for (Diff diff : getParentMatch(refiningDiff).getAllDifferences()) {
			// Same source keeps left and right changes in separate extensions; the extension kind
			// is skipped so no change extension refines another.
			if (diff.getSource() == refiningDiff.getSource() && !getExtensionKind().isInstance(diff)) {
				extension.getRefinedBy().add(diff);
			}
		}
	}

	/**
	 * @return The stereotype instance that holds the element the difference changes, or null.
	 */
	protected static InstanceSpecification findStereotypeInstance(Diff diff) {
		for (EObject next = UMLStereotypeInstancePostProcessor.getElementOf(diff, Element.class); next != null; next = next.eContainer()) {
			if (next instanceof InstanceSpecification) {
				// Only the nearest enclosing instance specification counts: if it is not a
				// stereotype instance, the search stops with null.
				return UMLStereotypeInstancePostProcessor.isStereotypeInstance((InstanceSpecification) next) ? (InstanceSpecification) next : null;
			}
		}
		return null;
	}

}
