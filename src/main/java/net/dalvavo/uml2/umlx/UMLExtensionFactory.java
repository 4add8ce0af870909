package net.dalvavo.uml2.umlx;

import net.dalvavo.uml2.umlx.impl.UMLExtensionFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the UML extension model.
 *
 * @generated
 */
public interface UMLExtensionFactory extends EFactory {

	/**
	 * @generated
	 */
	UMLExtensionFactory eINSTANCE = UMLExtensionFactoryImpl.init();

	/**
	 * @generated
	 */
	ElementValue createElementValue();

	/**
	 * @generated
	 */
	UMLExtensionPackage getUMLExtensionPackage();

}
