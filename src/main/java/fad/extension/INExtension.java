/*
 * Describes one configurable bean: its class, its named properties and whether its instance is
 * cached. getObject instantiates the class through BeanUtil with the given constructor arguments.
 * When asked to, it then has setProperties copy each property onto the bean and call
 * afterPropertiesSet on an InitializingBean. With caching on, the first instance is kept in obj
 * and returned by every later call; with caching off, each call builds and configures a new one.
 */
package fad.extension;

import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.InitializingBean;

import java.beans.MethodDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class INExtension {
    private String id;
    private Object obj;
    private Class beanClass;
    private boolean cache = false;
    private List<INExtensionProperty> properties;

    public INExtension(String id, Class beanClass) {
        this.id = id;
        this.beanClass = beanClass;
        properties = new ArrayList<INExtensionProperty>();
    }

    public String getId() {
        return id;
    }

    public void addProperty(INExtensionProperty property) {
        properties.add(property);
    }

    public void setCachingEnabled(boolean cache) {
        this.cache = cache;
    }

    public boolean isCachingEnabled() {
        return cache;
    }

    /**
     * Any exception while applying a property is wrapped in a RuntimeException, which stops the
     * remaining properties and skips afterPropertiesSet.
     */
    protected void setProperties(Object bean) {
        if (bean != null) {
            for (int index = 0; index < properties.size(); index++) {
                INExtensionProperty property = properties.get(index);
                try {
                    // isAssignableFrom is true when the declared type is Map or a supertype of it.
                    // The copy into a LinkedHashMap keeps entry order and resolves nested property
                    // values. Without a matching bean property, the value is dropped.
                    if (property.getType().isAssignableFrom(Map.class)) {
                        Map value = (Map) property.getValue();
                        if (BeanUtil.getPropertyDescriptor(bean, property.getName()) != null) {
                            Map resolved = new LinkedHashMap();
                            for (Object entry : value.entrySet()) {
                                resolved.put(((Map.Entry) entry).getKey(), unwrapped(((Map.Entry) entry).getValue()));
                            }
                            BeanUtil.setProperty(bean, property.getName(), resolved);
                        }
                    } else if (property.getType().isAssignableFrom(List.class)) {
                        List value = (List) property.getValue();
                        if (BeanUtil.getPropertyDescriptor(bean, property.getName()) != null) {
                            List resolved = new ArrayList();
                            for (Object item : value) {
                                resolved.add(unwrapped(item));
                            }
                            BeanUtil.setProperty(bean, property.getName(), resolved);
                        } else {
                            // no property: fall back to an "add<Name>" method per item
                            char[] cs = property.getName().toCharArray();
                            // Only the first letter is capitalized, so a property named listener
                            // looks up addListener, which is then invoked once per item in list
                            // order. If that method is absent too, the property is ignored.
                            cs[0] = String.valueOf(property.getName().charAt(0))
                                    .toUpperCase()
                                    .charAt(0);
                            MethodDescriptor methodDescriptor =
                                    BeanUtil.getMethodDescriptor(bean, "add" + String.valueOf(cs));
                            if (methodDescriptor != null) {
                                Method method = methodDescriptor.getMethod();
                                for (Object item : value) {
                                    method.invoke(bean, new Object [] { unwrapped(item) });
                                }
                            }
                        }
                    } else {
                        // An extension-typed value is resolved to its object by getValue at this
                        // point.
                        BeanUtil.setProperty(bean, property.getName(), property.getValue());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Runs only after all properties are set, and never for a null bean.
        if (bean instanceof InitializingBean) { ((InitializingBean) bean).afterPropertiesSet(); }
    }

    private static Object unwrapped(Object item) {
        // Unwraps list and map items built as nested properties, so an extension-typed item
        // becomes the object it names.
        return item instanceof INExtensionProperty ? ((INExtensionProperty) item).getValue() : item;
    }

    public Object getObject() {
        return getObject(null, true);
    }

    public Object getObject(Object[] args, boolean initialize) {
        // A stored instance is returned as is, whatever args and initialize this call passes.
        if (obj != null) return obj;
        if (!isCachingEnabled()) {
            Object bean = BeanUtil.instantiate(beanClass, args);
            if (initialize) setProperties(bean);
            return bean;
        }
        try {
            // A failure is logged and thrown on, as without caching; obj stays null, so the next
            // call tries to instantiate again.
            obj = BeanUtil.instantiate(beanClass, args);
        } catch (Exception e) {
            Assert.debug(e);
            throw e;
        }
        // obj is stored before its properties are set, so an extension property naming this same
        // id receives this very instance.
        if (initialize) setProperties(obj);
        return obj;
    }
}
