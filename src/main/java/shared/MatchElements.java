/*
 * Static helpers that pick an element out of an EMF Compare match and test whether a difference
 * adds or deletes a given object, comparing across sides through matches.
 */
package shared;

import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.utils.MatchUtil;
import org.eclipse.emf.ecore.EObject;

/**
 * Queries on the elements of matches.
 */
public final class MatchElements {

	private MatchElements() {
	}

	/**
	 * @return The element of the match: left first, then right, then origin.
	 */
	public static EObject getMatchedElement(Match match) {
		if (match.getLeft() != null) {
			return match.getLeft();
		}
		return match.getRight() != null ? match.getRight() : match.getOrigin();
	}

	/**
	 * @return The element of the first side of the match that holds one of the given type, or null.
	 */
	public static EObject findElement(Match match, Class<?> type) {
		// A missing side is null and fails isInstance, so it is passed over.
		for (EObject element : new EObject[] {match.getLeft(), match.getRight(), match.getOrigin()}) {
			if (type.isInstance(element)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * @return True if the difference adds or deletes the given container, on any side.
	 */
	public static boolean matchesContainer(Diff diff, EObject container) {
		final Object value = MatchUtil.getValue(diff);
		if (diff.getKind() != DifferenceKind.ADD && diff.getKind() != DifferenceKind.DELETE || !(value instanceof EObject)) {
			return false;
		}
		final Comparison comparison = diff.getMatch().getComparison();
		final Match containerMatch = comparison.getMatch(container);
		// The value counts when it is the container itself, or its counterpart on another side
		// sharing the same match; deleting the right copy of a left container gives true.
		return value == container || containerMatch != null && containerMatch == comparison.getMatch((EObject) value);
	}

}
