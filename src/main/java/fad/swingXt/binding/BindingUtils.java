package fad.swingXt.binding;

import fad.swingXt.binding.data.DataModelFactory;
import fad.swingXt.binding.data.Data_model;
import fad.util.Assert;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

/**
 * A utility class provided for {@link BindingContext}
 */
public class BindingUtils {

	/**
	 * Push the value in the focus component to the {@link BindingContext}.
	 * <p>
	 * If the currently focused component implements {@link BindingSupport},
	 * trigger the binding to send its value to the Binding Context.
	 */
	public static void pushCurrentFocus() {

		final KeyboardFocusManager keyboardFocusManager =
				KeyboardFocusManager.getCurrentKeyboardFocusManager();

		// null when no component in this application has focus; the instanceof test below handles
		// that.
		final Component focus = keyboardFocusManager.getFocusOwner();

		// Only focus owners implementing BindingSupport take part. An AbstractBinding writes only
		// when it is modified.
		if( focus instanceof BindingSupport ) {
			Binding binding = ((BindingSupport)focus).getBinding();
			if( binding != null )
				binding.push();
		}
	}

	/**
	 * Returns the {@link BindingContext} associated with the given component.
	 * <p>
	 * If the component does not implement {@link BindingContext}, test the parent
	 * container, until the top-level container is reached, or a BindingContext
	 * is found.
	 * @param component The component whose binding context is to be obtained
	 * @return Returns the binding context for the given component, or null if no
	 * binding contexts is found.
	 */
	public static BindingContext findBindingContext(Component component) {
		BindingContext ctx = null;

		// The component itself is tested first, then each parent up to the root; null if none is a
		// BindingContext.
		while( ctx == null && component != null ) {
			if( component instanceof BindingContext )
				ctx = (BindingContext)component;
			else
				component = component.getParent();
		}

		return ctx;
	}

	/**
	 * Fetch the Binding for a specific component.
	 * <p>
	 * Each component will be associated with <b>at most</b> one binding.
	 * @param component The JComponent whose Binding we wish to obtain
	 * @return The Binding identified, or null if not found
	 */
	public static Binding getBinding(JComponent component){
		BindingContext ctx = findBindingContext(component);

		if (ctx == null)
			return null;

		Binding binding;

		if ((binding = ctx.getBinding(component)) != null)
			return binding;

		return null;
	}

	public static BindingContext getDefaultBindingContext( Container container ){
		// The property name is the package name plus ".defaultBindingContext". It must name a
		// class with a public constructor taking a Container. An unset property makes
		// Class.forName throw, and that falls through to null.
		final String sysProp =   BindingUtils.class.getPackage().getName() +
				".defaultBindingContext" ;
		try {
			return (BindingContext) Class.forName(
					System.getProperty(sysProp)
			).getConstructor(Container.class).newInstance(container)
					;
		} catch (Exception e) {
			Assert.debug(e);
		}
		return null;
	}

	public static Data_model getDataModelFromObject(Object object) {
		// A Data_model is used as is; anything else gets its model from DataModelFactory.
		return (object instanceof Data_model) ?
				((Data_model)object) :
				DataModelFactory.getInstance().getDataModel(object);
	}

	/**
	 * Bind a field of a {@link JComponent}'s data model to a field of an
	 * object's data model.
	 * @param component An existing JComponent within the component hierarchy
	 * @param componentField	Field of the component's data model
	 * @param object		Object to which we wish to bind the component
	 * @param objectField	Field of the object's data model
	 * @return The Binding Created
	 */
	public static Binding bind(	JComponent component, String componentField,
								Object object, String objectField){

		// The component is also turned into a data model, so componentField names a field of that
		// model.
		Data_model dm1 = getDataModelFromObject(component);
		Data_model dm2 = getDataModelFromObject(object);

		// The constructor copies the object's field into the component's field right away.
		return new DataModelBinding(dm1, componentField, dm2, objectField);
	}

	/**
	 * Behaves like 
	 * {@link #bind(JComponent, BindingContext, String, Object, boolean)}
	 * except no BindingContext is passed, and one is automatically identified
	 * via {@link #findBindingContext(Component)}.
	 * @param component		Component to bind
	 * @param path	Binding Path to the object data
	 * @param object		XML Node to which we wish to bind the component
	 * @param complete	Passed on to the binding's enabled state
	 * @return The Binding Created
	 * @see #bind(JComponent, BindingContext, String, Object, boolean)
	 */
	public static Binding bind(JComponent component, String path,
							   Object object, boolean complete)
	{
		return bind(
				component, findBindingContext(component), path, object, complete
		);
	}

	/**
	 * Bind a {@link JComponent} to an object via the given path
	 * using the given binding context.
	 * @param component The component to bind
	 * @param context The current binding context
	 * @param path Binding Path to the object data
	 * @param object XML Node to which we wish to bind the component
	 * @param complete Passed on to the binding's enabled state
	 * @return The Binding Created, or null if no context is given
	 */
	public static Binding bind(JComponent component, BindingContext context,
							   String path, Object object, boolean complete)
	{
		// Without a context no binding is created and null is returned.
		if ( context != null )
			return context.bind(component, path, object, complete);
		else
			return null;
	}
}
