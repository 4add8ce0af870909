/*
 * Reuses the add factory's detection and refinement for deletions, so a removed stereotype
 * instance and everything inside it become one StereotypeInstanceRemove.
 */
package shared;

import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.ResourceAttachmentChange;
import org.eclipse.emf.compare.internal.spec.DiffSpec;

/**
 * Refines the removal of a stereotype instance and the differences inside it into one DELETE difference.
 */
public class ExtensionRemoveChangeFactory extends ExtensionAddChangeFactory {

	/**
	 * The removal of a stereotype instance.
	 */
	public static class StereotypeInstanceRemove extends DiffSpec {
	}

	@Override
	public Class<? extends Diff> getExtensionKind() {
		return StereotypeInstanceRemove.class;
	}

	@Override
	public Diff createExtension() {
		return new StereotypeInstanceRemove();
	}

	@Override
	protected boolean isRelatedToAnExtensionAdd(ResourceAttachmentChange input) {
		// The inherited add detection is turned off, else this factory would also claim additions.
		return false;
	}

	@Override
	protected boolean isRelatedToAnExtensionDelete(ResourceAttachmentChange input) {
		return isAttachmentOfInstance(input, DifferenceKind.DELETE);
	}

}
