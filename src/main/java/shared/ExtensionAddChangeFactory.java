/*
 * Hooks into EMF Compare's change factories. When a resource attachment ADD belongs to a
 * stereotype instance, a StereotypeInstanceAdd is created and is refined by that change and by
 * every difference contained under it, so all of them are shown and merged as one.
 */
package shared;

import net.dalvavo.uml2.uml.compare.postprocessor.UMLStereotypeInstancePostProcessor;

import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.ResourceAttachmentChange;
import org.eclipse.emf.compare.internal.spec.DiffSpec;
import org.eclipse.emf.compare.internal.postprocessor.factories.AbstractChangeFactory;

/**
 * Refines the addition of a stereotype instance and the differences inside it into one ADD difference.
 */
@SuppressWarnings("restriction")
public class ExtensionAddChangeFactory extends AbstractChangeFactory {

	/**
	 * The addition of a stereotype instance.
	 */
	public static class StereotypeInstanceAdd extends DiffSpec {
	}

	@Override
	public Class<? extends Diff> getExtensionKind() {
		return StereotypeInstanceAdd.class;
	}

	@Override
	public Diff createExtension() {
		return new StereotypeInstanceAdd();
	}

	@Override
	protected boolean isRelatedToAnExtensionAdd(ResourceAttachmentChange input) {
		return isAttachmentOfInstance(input, DifferenceKind.ADD);
	}

	/**
	 * @return True if the difference of the given kind attaches or detaches a stereotype instance.
	 */
	protected boolean isAttachmentOfInstance(ResourceAttachmentChange input, DifferenceKind kind) {
		// The kind must match exactly, and the post-processor must find a stereotype instance for
		// the change.
		return input.getKind() == kind && UMLStereotypeInstancePostProcessor.getStereotypeInstance(input) != null;
	}

	@Override
	public void setRefiningChanges(Diff extension, DifferenceKind extensionKind, Diff refiningDiff) {
		extension.getRefinedBy().add(refiningDiff);
		// Without the contained differences, the slots and values of the new instance would remain
		// separate differences.
		extension.getRefinedBy().addAll(getAllContainedDifferences(refiningDiff));
	}

}
