package net.dalvavo.uml2.umlx;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * A value specification that refers to a UML element.
 *
 * @model
 * @generated
 */
public interface ElementValue extends ValueSpecification {

	/**
	 * @model
	 * @generated
	 */
	Element getElement();

	/**
	 * @generated
	 */
	void setElement(Element value);

}
