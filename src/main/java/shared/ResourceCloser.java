/*
 * Static helper for discarding a loaded resource.
 */
package shared;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Releases resources that are no longer used.
 */
public final class ResourceCloser {

	private ResourceCloser() {
	}

	/**
	 * Unloads the resource and takes it out of its resource set, if any.
	 */
	public static void close(Resource resource) {
		// The set is read first; a resource in no set is only unloaded.
		final ResourceSet resourceSet = resource.getResourceSet();
		resource.unload();
		if (resourceSet != null) {
			resourceSet.getResources().remove(resource);
		}
	}

}
