package net.dalvavo.uml2.umlx;

import net.dalvavo.uml2.umlx.impl.UMLExtensionPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * The package of the UML extension model.
 *
 * @model kind="package"
 * @generated
 */
public interface UMLExtensionPackage extends EPackage {

	/**
	 * @generated
	 */
	String eNAME = "umlx"; //$NON-NLS-1$

	/**
	 * @generated
	 */
	String eNS_URI = "http://dalvavo.net/dalvavo/1.0.0/UMLExtension"; //$NON-NLS-1$

	/**
	 * @generated
	 */
	String eNS_PREFIX = "umlx"; //$NON-NLS-1$

	/**
	 * @generated
	 */
	UMLExtensionPackage eINSTANCE = UMLExtensionPackageImpl.init();

	/**
	 * @generated
	 */
	int ELEMENT_VALUE = 0;

	/**
	 * @generated
	 */
	int ELEMENT_VALUE__ELEMENT = UMLPackage.VALUE_SPECIFICATION_FEATURE_COUNT + 0;

	/**
	 * @generated
	 */
	int ELEMENT_VALUE_FEATURE_COUNT = UMLPackage.VALUE_SPECIFICATION_FEATURE_COUNT + 1;

	/**
	 * @generated
	 */
	int ELEMENT_VALUE_OPERATION_COUNT = UMLPackage.VALUE_SPECIFICATION_OPERATION_COUNT + 0;

	/**
	 * @generated
	 */
	EClass getElementValue();

	/**
	 * @generated
	 */
	EReference getElementValue_Element();

	/**
	 * @generated
	 */
	UMLExtensionFactory getUMLExtensionFactory();

	/**
	 * @generated
	 */
	interface Literals {

		/**
		 * @generated
		 */
		EClass ELEMENT_VALUE = eINSTANCE.getElementValue();

		/**
		 * @generated
		 */
		EReference ELEMENT_VALUE__ELEMENT = eINSTANCE.getElementValue_Element();

	}

}
