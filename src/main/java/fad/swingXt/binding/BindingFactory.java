package fad.swingXt.binding;

import fad.util.Assert;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * BindingFactory is used to create a {@link Binding} of desired type.
 * User can supply own Mapping to map a {@link JComponent} to 
 * {@link Binding}.
 * @see #addMapping(Class, Class)
 */
public class BindingFactory {

	/**
	 * Created lazily on the first getInstance call.
	 */
	static private BindingFactory INSTANCE;
	
	private final Map<Class, Class> mappings = new HashMap<>(25);
	
	public static BindingFactory getInstance(){
		if( INSTANCE == null )
			INSTANCE = new BindingFactory();
		return (override != null) ? override : INSTANCE;
	}
	
	public Binding createBinding(
			JComponent component, Object ... initargs
	){
		Class bindingClass = getBindingClass(component);
		
		Assert.notNull(bindingClass, "Null: " + component);
		
		/* The component is passed as the first constructor argument */
		Object[] params = new Object[initargs.length+1];
		// The component is always the first argument, so a mapped binding class needs a public
		// constructor whose first parameter accepts the component's class.
		params[0] = component;
		for( int i=1;i<params.length;i++ )
			params[i] = initargs[i-1];
		
		try {
			// Matching uses the runtime class of each argument. A null argument is typed as
			// Object, so only an Object parameter accepts it.
			Constructor ctr = getConstructor(bindingClass, component.getClass(), initargs);
			return (Binding)ctr.newInstance(params);
		}catch(Exception e){
			Assert.debug(e);
		}
		// null when no constructor matches or construction throws. Binding_context_base then
		// retries with the component alone.
		return null;
	}
	
	private static Constructor getConstructor(
			Class bindingClass, 
			Class componentClass, 
			Object ... args ){
		Class[] argTypes = new Class[ args.length+1 ];
		argTypes[0] = componentClass;
		for( int i=1;i<argTypes.length;i++)
			argTypes[i] = (args[i-1] == null) ? Object.class : args[i-1].getClass();
		
		boolean notmatch = false;
		Constructor ctr = null;
		
		// The first public constructor whose parameter types accept the argument types is used.
		// getConstructors returns constructors in no particular order.
		for( Constructor itr : bindingClass.getConstructors() ) {
			Class[] ctrargs = itr.getParameterTypes();
			if( ctrargs.length != argTypes.length )
				continue;
			for( int i=0;i<ctrargs.length;i++ )
				if( ! ctrargs[i].isAssignableFrom(argTypes[i]) ) {
					notmatch = true;
					break;
				}
			if( notmatch == false ){
				ctr = itr;
				break ;
			}else
				notmatch = false;
		}
		
		return (ctr != null) ? ctr : null ;
	}

	/* The component for which we are returning a binding */
	private Class getBindingClass(Object component) {
		/* The bindingClass that will be returned */
		Class bindingClass;

		Class componentClass = component.getClass();

		// Walks up the superclass chain, so a mapping for a base class covers its subclasses
		// unless a closer class is mapped. Interfaces are not consulted, and null is returned when
		// nothing in the chain is mapped.
		while (true) {
			bindingClass = mappings.get(componentClass); /* Get the bindingClass */

			if (bindingClass != null)
				break;

			componentClass = componentClass.getSuperclass(); /* Get the parent class */

			if (componentClass == null)
				break;
		}

		return bindingClass;
	}

	/**
	 * Adds a user-defined mapping between a {@link JComponent} and an 
	 * {@link Binding} class.
	 * <p>
	 * If any mappings already exist for the component, the mapping is replaced,
	 * not added. 
	 *
	 * @param componentClass The {@link JComponent} to which we want to add 
	 * @param bindingClass The {@link Binding} to bind to the component.
	 */
	public void addMapping( Class<?> componentClass, Class<?> bindingClass ){
		mappings.put( componentClass, bindingClass );
	}
	
	private static BindingFactory override ;
	
	
}
